/*
 * Base for the linked-account classes: each subclass names its own preferences file and supplies
 * the user id, name, error message and sign-in intent. The error state is two flags in that file.
 * setAccountError raises the error and reopens the warning, dismissing the card hides it without
 * clearing the error, and clearAccountError drops both flags. createCard inflates the card and
 * wires its two buttons to those flags and to the subclass's sign-in intent.
 */
package com.torrira.dashboardcast.utils.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrira.dashboardcast.R;

/**
 * Keeps one linked account in its own preferences file and shows its error card: the card tells the
 * user the account needs a new sign-in and offers to dismiss the warning or to sign in again.
 */
public abstract class AccountErrorCard {

    private static final String KEY_ACCOUNT_ERROR = "accountError";
    private static final String KEY_ERROR_DISMISSED = "accountErrorDismissed";

    protected final Context context;
    private final SharedPreferences preferences;

    protected AccountErrorCard(Context context, String preferencesName) {
        // Only the application context is held, so a long-lived singleton subclass does not keep
        // an activity alive.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    protected final SharedPreferences getPreferences() {
        return preferences;
    }

    public abstract String getUserId();

    public abstract String getUsername();

    /** The message the error card shows. */
    protected abstract int getErrorMessage();

    /** Starts the screen where the user signs in to this account again. */
    protected abstract Intent getSignInIntent(Activity activity);

    /**
     * An account counts as linked as soon as the subclass reports a non-null user id.
     */
    public boolean hasAccount() {
        return getUserId() != null;
    }

    public boolean hasError() {
        return preferences.getBoolean(KEY_ACCOUNT_ERROR, false);
    }

    public boolean isDismissed() {
        return preferences.getBoolean(KEY_ERROR_DISMISSED, false);
    }

    /**
     * Resetting the dismissed flag makes a fresh error show again even if the user dismissed an
     * earlier warning.
     */
    public void setAccountError() {
        preferences.edit()
                .putBoolean(KEY_ACCOUNT_ERROR, true)
                .putBoolean(KEY_ERROR_DISMISSED, false)
                .apply();
    }

    public void clearAccountError() {
        preferences.edit()
                .remove(KEY_ACCOUNT_ERROR)
                .remove(KEY_ERROR_DISMISSED)
                .apply();
    }

    private void dismissError() {
        preferences.edit().putBoolean(KEY_ERROR_DISMISSED, true).apply();
    }

    /** Forgets the account, its tokens and its error. */
    public void reset() {
        // clear wipes every key in the file, including the subclass's tokens and ids, not only the
        // error flags.
        preferences.edit().clear().apply();
    }

    public CardView createCard(final Activity activity, ViewGroup parent) {
        final CardView card = (CardView) LayoutInflater.from(activity).inflate(R.layout.account_error_card, parent, false);
        TextView message = (TextView) card.findViewById(R.id.account_error_message);
        message.setText(getErrorMessage());
        card.findViewById(R.id.account_error_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissError();
                // The card may already be detached, and the null check keeps a second tap from
                // failing.
                ViewGroup cardParent = (ViewGroup) card.getParent();
                if (cardParent != null)
                    cardParent.removeView(card);
            }
        });
        card.findViewById(R.id.account_error_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(getSignInIntent(activity));
            }
        });
        return card;
    }
}
