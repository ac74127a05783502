/*
 * Screen for managing Imgur albums. It registers for login events before setup, builds the Imgur
 * presenter and shows the stored albums. Albums are added by URL through ImgurAlbumUrlDialog and
 * deleted after a confirmation dialog. A login event from ImgurLoginActivity saves the account and
 * refreshes the list.
 */
package com.torrira.dashboardcast.image.albums.imgur;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.BaseAlbum;
import com.torrira.dashboardcast.events.EventDetails;
import com.torrira.dashboardcast.image.albums.AlbumSelectActivity;
import com.torrira.dashboardcast.retrofit.response.ImgurResponse;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ImgurAlbumSelectActivity extends AlbumSelectActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    collectionKey = "imgur";
    // Registered before setup so that a login event posted by ImgurLoginActivity reaches
    // onImgurLoginEvent.
    EventBus.getDefault().register(this);
    super.setupActivityWithResId(savedInstanceState, R.layout.imgur_select_album_activity, R.string.imgur_name);
    presenter = new ImgurAlbumPresenter(this, this, collectionType);
    presenter.loadAlbums();
  }

  @Override public final void showAddUrlDialog() {
    ImgurAlbumUrlDialog dialog = new ImgurAlbumUrlDialog();
    dialog.listener = new ImgurAlbumUrlDialog.OnAlbumAddedListener() {
      @Override public void onAlbumAdded(ImgurResponse.Album album) {
        ImgurAlbumPresenter imgurPresenter = (ImgurAlbumPresenter) presenter;
        // The album is saved first so that the loadAlbums call below lists it.
        imgurPresenter.saveAlbum(album);
        showToast(R.string.imgur_album_added);
        presenter.loadAlbums();
      }
    };
    dialog.show(getFragmentManager(), "Imgur add album url dialog");
  }

  @Override public final void showAlbumOptions(final BaseAlbum album) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.imgur_delete_album_title)
        .setMessage(R.string.imgur_delete_album_description)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            // Deletion happens only on the positive button; cancel just closes the dialog.
            presenter.deleteAlbum(album);
          }
        })
        .setNegativeButton(R.string.cancel, null);
    builder.show();
  }

  /**
   * The event fields go to saveLoginInfo in the order fourth, third, first, second, which differs
   * from the order the event was built in.
   */
  @Subscribe public void onImgurLoginEvent(EventDetails event) {
    ImgurAlbumPresenter imgurPresenter = (ImgurAlbumPresenter) presenter;
    ((ImgurAccountUtils) imgurPresenter.authHelper).saveLoginInfo(event.fourth,
        event.third, event.first, event.second);
    imgurPresenter.loadAlbums();
    // The stored albums are shown, the account's albums are then fetched, and the menu is
    // invalidated so it reflects the new login state.
    imgurPresenter.onRefresh();
    ((AlbumSelectActivity) imgurPresenter.view).invalidateOptionsMenu();
  }
}
