/*
 * Lists the user's connected Flickr, Imgur and Google accounts as cards and lets the user
 * reconnect an account in error or disconnect it. onCreate reads each service's saved preferences
 * and turns every account with a stored user id into a map. It then inflates one card per map,
 * tagged with its account type, or shows the welcome view when there are none. Flickr and Imgur
 * login results arrive as EventBus events, and Google sign-in arrives through onActivityResult;
 * each finds the card by its tag and hides its error strip. accountCount decides when the welcome
 * view returns.
 */
package com.torrira.dashboardcast.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.events.EventDetails;
import com.torrira.dashboardcast.events.EventPair;
import com.torrira.dashboardcast.events.PurchaseEvent;
import com.torrira.dashboardcast.image.albums.flickr.FlickrLoginActivity;
import com.torrira.dashboardcast.image.albums.imgur.ImgurLoginActivity;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountsActivity extends BaseActivity {

    /**
     * Holds one card per account; each card's tag is its account type, which is how later handlers
     * find it.
     */
    LinearLayout accountsContainer;
    private LinearLayout mainLayout;
    private SharedPreferences flickrPrefs, imgurPrefs, googlePrefs;
    private FlickrAccountCard flickrAccount;
    private ImgurAccountUtils imgurAccount;
    private GoogleAccountUtils googleAccount;
    /**
     * Number of cards currently shown. It is raised once per stored account in onCreate and
     * lowered on each confirmed disconnect, and it decides whether the welcome view is visible.
     */
    private int accountCount = 0;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivityWithResId(savedInstanceState, R.layout.accounts_activity, R.string.accounts_title);

        flickrAccount = FlickrAccountCard.getInstance(this);
        imgurAccount = ImgurAccountUtils.getInstance(this);
        googleAccount = GoogleAccountUtils.getInstance(this);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        accountsContainer = (LinearLayout) findViewById(R.id.accounts_list_container);

        ArrayList<Map<String, String>> accounts = new ArrayList<>();
        Map<String, String> account;
        String accountUserId;
        String accountUsername;
        flickrPrefs = flickrAccount.getFlickrPrefs();

        // A service counts as connected only when its user id is stored; a missing username just
        // gives an empty subtitle.
        accountUserId = flickrPrefs.getString("userId", null);
        if (accountUserId != null) {
            accountUsername = flickrPrefs.getString("username", "");
            account = new HashMap<>();
            account.put("accountType", "flickr");
            account.put("accountName", getString(R.string.flickr_name));
            account.put("accountUserId", accountUserId);
            account.put("accountUsername", accountUsername);
            // The error flag is stored as the text true or false because the map holds only
            // strings; it is parsed back when the card is built.
            account.put("accountError", String.valueOf(flickrAccount.hasError()));
            accounts.add(account);
            accountCount++;
        }
        imgurPrefs = imgurAccount.getImgurPreferences();
        accountUserId = imgurPrefs.getString("userId", null);
        if (accountUserId != null) {
            accountUsername = imgurPrefs.getString("username", "");
            account = new HashMap<>();
            account.put("accountType", "imgur");
            account.put("accountName", getString(R.string.imgur_name));
            account.put("accountUserId", accountUserId);
            account.put("accountUsername", accountUsername);
            account.put("accountError", String.valueOf(imgurAccount.hasError()));
            accounts.add(account);
            accountCount++;
        }

        googlePrefs = googleAccount.getAccountPreferences();
        // Google uses its own key names for id and email, unlike the userId and username keys of
        // the other two services.
        accountUserId = googlePrefs.getString("google-account-id", null);
        if (accountUserId != null) {
            accountUsername = googlePrefs.getString("google-account-email", "");
            account = new HashMap<>();
            account.put("accountType", "google");
            account.put("accountName", getString(R.string.google_name));
            account.put("accountUserId", accountUserId);
            account.put("accountUsername", accountUsername);
            account.put("accountError", String.valueOf(googleAccount.hasError()));
            accounts.add(account);
            accountCount++;
        }

        if (accountCount > 0) {
            // account13 and the values read from it are final so the click listeners below can
            // capture them per card.
            for (final Map<String, String> account13 : accounts) {
                final String accountType = account13.get("accountType");
                final String accountName = account13.get("accountName");
                CardView accountLayout;
                accountLayout = (CardView) getLayoutInflater().inflate(R.layout.account_details, accountsContainer, false);

                ImageView icon = (ImageView) accountLayout.findViewById(R.id.account_icon);
                TextView title = (TextView) accountLayout.findViewById(R.id.account_title);
                TextView subtitle = (TextView) accountLayout.findViewById(R.id.account_username);
                LinearLayout errorContainer = (LinearLayout) accountLayout.findViewById(R.id.account_error_container);
                TextView errorDescription = (TextView) accountLayout.findViewById(R.id.account_error_description);
                Button fixErrorButton = (Button) accountLayout.findViewById(R.id.account_fix_error_button);
                Button disconnectButton = (Button) accountLayout.findViewById(R.id.account_disconnect_button);

                // The tag ties this card to its type: the disconnect handler, onImgurLoginEvent,
                // onFlickrLoginEvent and onActivityResult all look the card up with
                // findViewWithTag.
                accountLayout.setTag(accountType);

                Drawable iconDrawable = null;
                if (accountType.equals("flickr"))
                    iconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_account_flickr);
                else if (accountType.equals("imgur"))
                    iconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_account_imgur);
                else if (accountType.equals("google"))
                    iconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_account_google);
                // An unknown type leaves iconDrawable null, so the icon view is removed rather
                // than left blank.
                if (iconDrawable == null)
                    icon.setVisibility(View.GONE);
                else
                    icon.setImageDrawable(iconDrawable);
                title.setText(accountName);
                subtitle.setText(account13.get("accountUsername"));

                // Example: hasError returned true, so the map holds true, parseBoolean gives true
                // and the error strip becomes visible; any other text parses to false and the
                // strip keeps its layout visibility.
                boolean errorStatus = Boolean.parseBoolean(account13.get("accountError"));

                if (errorStatus)
                    errorContainer.setVisibility(View.VISIBLE);

                // The description names the service with the same display name as the card title.
                errorDescription.setText(getString(R.string.account_reconnect_account_description, account13.get("accountName")));
                fixErrorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (accountType.equals("imgur")) {
                            Intent imgurLoginIntent = new Intent(AccountsActivity.this, ImgurLoginActivity.class);
                            startActivity(imgurLoginIntent);
                        } else if (accountType.equals("flickr"))
                            flickrAccount.fetchRequestToken(new FlickrAccountCard.TokenListener() {
                                @Override
                                public void onTokenReceived(Token token) {
                                    Intent flickrLoginIntent = new Intent(AccountsActivity.this, FlickrLoginActivity.class);
                                    flickrLoginIntent.putExtra("oauth-token-extra", token.getToken());
                                    startActivity(flickrLoginIntent);
                                }

                                @Override
                                public void onFailure() {
                                    Snackbar.make(accountsContainer, R.string.flickr_login_fail, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        else if (accountType.equals("google")) {
                            GoogleApiClient mGoogleApiClient = googleAccount.buildApiClient(AccountsActivity.this);
                            // Request code 42 is what onActivityResult checks to recognise this
                            // sign-in result.
                            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), 42);
                        }
                    }
                });
                disconnectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this);
                        builder.setMessage(getString(R.string.account_disconnect_dialog_description, account13.get("accountName")));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the stored login for the chosen service; Google logout
                                // goes through a newly built API client.
                                if (accountType.equals("flickr"))
                                    flickrAccount.reset();
                                else if (accountType.equals("imgur"))
                                    imgurAccount.reset();
                                else if (accountType.equals("google"))
                                    googleAccount.logout(googleAccount.buildApiClient(AccountsActivity.this));
                                // Removes only the card tagged with this type. Once the count
                                // reaches zero it shows the welcome view and hides the empty
                                // container, matching the no-accounts branch in onCreate.
                                View view = accountsContainer.findViewWithTag(accountType);
                                accountsContainer.removeView(view);
                                accountCount--;
                                if (accountCount <= 0) {
                                    showWelcomeView();
                                    accountsContainer.setVisibility(View.GONE);
                                }
                                Snackbar.make(accountsContainer, getString(R.string.account_disconnect_success, accountName), Snackbar.LENGTH_LONG).show();
                            }
                        });
                        // A null listener means cancel only dismisses the dialog.
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                });

                accountsContainer.addView(accountLayout);
            }
            // Welcome view and container visibility are set once, after all cards are added.
            hideWelcomeView();
            accountsContainer.setVisibility(View.VISIBLE);
        } else {
            showWelcomeView();
            accountsContainer.setVisibility(View.GONE);
        }
        // Registered until destroyed: the login screens this one starts cover it when they post
        // their result.
        EventBus.getDefault().register(this);
    }

    /**
     * Handles an Imgur login result posted on the bus: the event's fourth, third, first and second
     * fields are handed to saveLoginInfo in that order, then the Imgur card's error strip is
     * hidden.
     */
    @Subscribe
    public void onImgurLoginEvent(EventDetails event) {
        imgurAccount.saveLoginInfo(event.fourth, event.third, event.first, event.second);
        LinearLayout errorContainer = (LinearLayout) ((CardView) accountsContainer.findViewWithTag("imgur")).findViewById(R.id.account_error_container);
        errorContainer.setVisibility(View.GONE);
    }

    /**
     * Priority 1 makes this subscriber run before default-priority ones. Cancelling delivery then
     * keeps the pair from reaching lower-priority subscribers, which EventBus allows here because
     * the default thread mode delivers on the posting thread.
     */
    @Subscribe(priority = 1)
    public void onFlickrLoginEvent(EventPair evnt) {
        EventBus.getDefault().cancelEventDelivery(evnt);
        // The pair's second field is read as the token and its first as the verifier;
        // requestAccessToken receives them in the order shown.
        final String oauthToken = evnt.second;
        final String oauthVerifier = evnt.first;
        flickrAccount.requestAccessToken(new Verifier(oauthToken), oauthVerifier, new FlickrAccountCard.LoginListener() {
            // The error strip is hidden only on success; a failure leaves the card unchanged.
            @Override
            public void onLoginSuccess() {
                LinearLayout errorContainer = (LinearLayout) ((CardView) accountsContainer.findViewWithTag("flickr")).findViewById(R.id.account_error_container);
                errorContainer.setVisibility(View.GONE);
            }

            @Override
            public void onLoginFailure() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 42 are handled; other codes are left to the base class
        // call above.
        if (requestCode == 42) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                googleAccount.saveAccountInfo(account.getEmail(), account.getId(), account.getDisplayName());
                googleAccount.clearAccountError();
                LinearLayout errorContainer = (LinearLayout) ((CardView) accountsContainer.findViewWithTag("google")).findViewById(R.id.account_error_container);
                errorContainer.setVisibility(View.GONE);
            } else if (result.getStatus().getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                Snackbar.make(accountsContainer, R.string.network_error, Snackbar.LENGTH_SHORT).show();
            } else if (result.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                GoogleApiClient googleApiClient = googleAccount.buildApiClient(this);
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 42);
            } else {
                Snackbar.make(accountsContainer, R.string.google_login_fail, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sticky delivery means the last PurchaseEvent posted before registration is delivered as soon
     * as onCreate registers; MAIN mode runs it on the UI thread so views can be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPurchaseEvent(PurchaseEvent event) {
        Object configContainer = event.getData(AdsState.REMOVE_ADS_SKU);
        // Ads are added only when the stored value for the remove-ads SKU is Boolean.FALSE and no
        // ad view exists yet, so repeated events add at most one ad.
        if (configContainer == Boolean.FALSE) {
            if (adView == null) {
                this.showAd();
                // The check after showAd keeps a null adView from being added.
                if (adView != null)
                    mainLayout.addView(adView);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
