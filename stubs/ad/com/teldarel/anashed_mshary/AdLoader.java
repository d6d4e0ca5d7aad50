package com.teldarel.anashed_mshary;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and keeps the ad space
 * hidden, so the screen's own content takes the room.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /**
     * Forgets an ad shown earlier; the stand-in has none.
     */
    public static void reset() {
    }
}
