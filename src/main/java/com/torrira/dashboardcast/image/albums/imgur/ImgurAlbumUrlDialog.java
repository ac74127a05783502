/*
 * Dialog that asks for an Imgur album URL and takes its last path segment as the album hash. It
 * looks the album up through the Imgur API and hands the result to the listener. The positive
 * button's click handler is replaced in onShow, so the dialog stays open while the request runs
 * and after errors; it closes only on success. While a request is pending the input container is
 * hidden and a progress bar shown. Each error path brings the input back with a message.
 */
package com.torrira.dashboardcast.image.albums.imgur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.api.ImgurAPI;
import com.torrira.dashboardcast.retrofit.response.ImgurResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.logging.ErrorReporter;

public class ImgurAlbumUrlDialog extends DialogFragment {
  private static final String TAG = ImgurAlbumUrlDialog.class.getSimpleName();
  private EditText urlInput;
  private TextView errorText;
  private ProgressBar progressBar;
  private LinearLayout container;
  /**
   * Set by the caller before showing; if it is null a found album is dropped, but the dialog still
   * closes.
   */
  OnAlbumAddedListener listener;
  private ImgurAPI api;

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    api = ApiClient.getInstance().getImgurApi();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    View view = LayoutInflater.from(getActivity()).inflate(R.layout.album_url_dialog, null);
    container = (LinearLayout) view.findViewById(R.id.album_url_container);
    urlInput = (EditText) view.findViewById(R.id.album_url_input);
    urlInput.setHint(R.string.imgur_enter_album_url);
    errorText = (TextView) view.findViewById(R.id.album_error_text);
    progressBar = (ProgressBar) view.findViewById(R.id.get_album_progress);

    // The positive button gets no listener here; its click handler is set in onShow, so a click
    // does not dismiss the dialog by default.
    builder.setTitle(R.string.flickr_album_url_dialog_title)
        .setView(view)
        .setPositiveButton(R.string.add, null)
        .setNegativeButton(R.string.cancel, null);

    final AlertDialog dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(final DialogInterface d) {
        // getButton returns the button only once the dialog is shown, which is why the handler is
        // attached in the show listener.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            String inputUrl = String.valueOf(urlInput.getText());
            String albumHash;
            // The query string is cut off before parsing. Example: a path ending /a/abc123
            // followed by ?x=1 gives abc123. An empty field, or a URL with no path segment, is
            // rejected without a request.
            if (inputUrl.isEmpty() || (albumHash =
                Uri.parse(inputUrl.split("\\?")[0]).getLastPathSegment()) == null
                || albumHash.equals("")) {
              errorText.setText(R.string.album_url_invalid);
              errorText.setVisibility(View.VISIBLE);
              container.setVisibility(View.VISIBLE);
              progressBar.setVisibility(View.GONE);
            } else {
              container.setVisibility(View.GONE);
              progressBar.setVisibility(View.VISIBLE);
              // The request carries only the app's Client-ID, not a user token.
              api.getAlbumInfo("Client-ID YOUR_IMGUR_CLIENT_ID", albumHash).enqueue(new Callback<ImgurResponse.GetAlbumResponse>() {
                @Override public void onResponse(Call<ImgurResponse.GetAlbumResponse> call,
                    Response<ImgurResponse.GetAlbumResponse> response) {
                  // A successful HTTP response can still carry success false, and that case goes
                  // to the error branch.
                  if (response.isSuccessful() && response.body().success) {
                    ImgurResponse.Album resultAlbum = response.body().album;
                    if (listener != null) {
                      listener.onAlbumAdded(resultAlbum);
                    }
                    d.dismiss();
                  } else {
                    // Retrofit gives no body for an HTTP error, so its status is the response code.
                    int status = response.body() != null ? response.body().status : response.code();
                    // A 404 from either source means the hash matched no album; any other status
                    // gets the generic message.
                    if (status == 404) {
                      errorText.setText(R.string.album_not_found);
                    } else {
                      errorText.setText(R.string.album_unable_to_get);
                    }
                    errorText.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                  }
                }

                @Override public void onFailure(Call<ImgurResponse.GetAlbumResponse> call,
                    Throwable t) {
                  ErrorReporter.log(t, null);
                  // Reached when the call itself fails rather than returning an HTTP status.
                  errorText.setText(R.string.imgur_service_unavailable);
                  errorText.setVisibility(View.VISIBLE);
                  container.setVisibility(View.VISIBLE);
                  progressBar.setVisibility(View.GONE);
                }
              });
            }
          }
        });
      }
    });
    return dialog;
  }

  public interface OnAlbumAddedListener {
    void onAlbumAdded(ImgurResponse.Album album);
  }
}
