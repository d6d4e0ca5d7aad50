/*
 * Maps an activity's index to its display title, read from a string array resource.
 */
package com.teldarel.anashed_mshary;

import android.content.Context;

/**
 * Titles of the app's activities, in the order of R.array.activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at that index, or "" when the index is not in the list.
     */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Index 3 in a five-entry array gives titles[3]; -1 or 5 give the empty string.
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
