/*
 * Lets the user type an image URL, checks it and stores it as an Image. The Add button's handler
 * is installed once the dialog shows, so the dialog stays open while checks run. The text must
 * match Patterns.WEB_URL, then it is fetched through the shared ApiClient HTTP client. The
 * response's Content-Type must mention jpg, jpeg, gif or png. Only then is an Image row inserted,
 * plus a BackgroundImage row when the collection key argument names the background collection, and
 * the listener is called before the dialog closes.
 */
package com.torrira.dashboardcast.image.images;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.BackgroundImage;
import com.torrira.dashboardcast.database.BackgroundImageDao;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.Image;
import com.torrira.dashboardcast.database.ImageDao;
import com.torrira.dashboardcast.retrofit.ApiClient;

import java.io.IOException;

import app.logging.ErrorReporter;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Dialog that lets the user add an image by its url
 */
public class AddImageUrlDialog extends DialogFragment {

    /**
     * Assigned by the caller after construction. When it is null, a successful add only inserts
     * rows and dismisses.
     */
    OnImageAddedListener listener;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Get all DAO's
        DaoSession daoSession = DashboardCastApplication.getDaoSession();
        // Kept as finals so the HTTP callbacks below can insert rows.
        final BackgroundImageDao backgroundImageDao = daoSession.getBackgroundImageDao();
        final ImageDao imageDao = daoSession.getImageDao();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Get the view references
        final View dialogView = inflater.inflate(R.layout.background_image_url_dialog, null);
        final LinearLayout contentLayout = (LinearLayout) dialogView.findViewById(R.id.background_pref_url_content);
        final EditText imageUrlInput = (EditText) dialogView.findViewById(R.id.background_pref_image_url);
        final TextView errorText = (TextView) dialogView.findViewById(R.id.background_pref_url_error_text);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.background_pref_url_progress);

        builder.setTitle(R.string.image_url_title).setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.add, null)
                .setNegativeButton(R.string.cancel, null);

        // The button handler is attached in onShow because getButton returns the dialog's buttons
        // only after it is shown.
        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final AlertDialog dialog = (AlertDialog) dialogInterface;

                Button addButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                // Replacing the button's own click listener keeps the dialog open on bad input;
                // the default behaviour of setPositiveButton dismisses on every click.
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Reset error text
                        errorText.setVisibility(View.GONE);

                        // Empty input becomes an empty string, which fails the pattern check
                        // below.
                        final String url = String.valueOf(imageUrlInput.getText());
                        ErrorReporter.debug("Add url button clicked. Given url : " + url);
                        // Only the format is checked here; reachability and file type are judged
                        // from the download that follows.
                        if (Patterns.WEB_URL.matcher(url).matches()) {
                            ErrorReporter.debug("Trying to add background image : " + url);
                            // The form hides behind the progress bar while the request runs. Every
                            // outcome shows the form again and hides the bar.
                            contentLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);

                            // Download the url to check that it is an image
                            ApiClient api = ApiClient.getInstance();
                            Request request = new Request.Builder().url(url).build();
                            Call call = api.httpClient.newCall(request);
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(final Call call, final IOException e) {
                                    ErrorReporter.error(e, null);
                                    // A dialog cancelled meanwhile has no activity left to update.
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    // Widget changes are posted with runOnUiThread, since they
                                    // must happen on the main thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            errorText.setText(R.string.image_url_download_error);
                                            errorText.setVisibility(View.VISIBLE);
                                            contentLayout.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(final Call call, final Response response) throws IOException {
                                    // Only the status and headers are read, so the body is released at once.
                                    response.close();
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The form is restored before any check, so each
                                            // branch below leaves the input visible for another
                                            // try.
                                            contentLayout.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);

                                            if (response.isSuccessful()) {
                                                // Check if image is of type jpg, jpeg, gif or png
                                                String contentType = response.header("Content-Type");
                                                if (contentType == null || !(contentType.toLowerCase().contains("jpg") || contentType.toLowerCase().contains("jpeg") ||
                                                        contentType.toLowerCase().contains("gif") || contentType.toLowerCase().contains("png"))) {
                                                    ErrorReporter.debug("File mime type is not an image. File type : " + contentType);
                                                    errorText.setText(R.string.image_url_type_error);
                                                    errorText.setVisibility(View.VISIBLE);
                                                } else {
                                                    // Create image in the database
                                                    Image image = new Image(null, "", url, contentType);
                                                    // insert returns the new row key, which the
                                                    // BackgroundImage row below points to.
                                                    Long id = imageDao.insert(image);

                                                    // Check if it is a background image
                                                    Bundle args = getArguments();
                                                    // Only the background collection gets a
                                                    // BackgroundImage row; other collections keep just
                                                    // the Image row.
                                                    if ("album-collections-type-background".equals(args.getString("album-collections-type-key"))) {
                                                        // Add to background image
                                                        BackgroundImage backgroundImage = new BackgroundImage(null, id);
                                                        backgroundImageDao.insert(backgroundImage);
                                                    }

                                                    // The listener runs before dismissal, so the screen
                                                    // behind can refresh while the dialog is still
                                                    // closing.
                                                    if (listener != null) {
                                                        listener.onImageAdded();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            } else {
                                                // A non-success HTTP status shows the download error
                                                // and keeps the dialog open.
                                                ErrorReporter.debug("Download image to check mime type unsuccessful");
                                                errorText.setText(R.string.image_url_download_error);
                                                errorText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Invalid format shows the format error without sending any request.
                            errorText.setText(R.string.image_url_format_error);
                            errorText.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    public interface OnImageAddedListener {
        void onImageAdded();
    }

}
