// Stand-in for the AdMarvel SDK's banner view: a plain view that shows "Ad" and serves no ads.
package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends TextView {
    public AdMarvelView(Context context, AdSize size) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void requestNewAd(Map<String, Object> params, String partnerId, String siteId) {
    }
}
