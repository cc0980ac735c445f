// Stand-in for Play's in-app review factory: the review manager of this app.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // The context is ignored here, unlike Play's factory, which builds its review manager from
        // it.
        return new ReviewManager();
    }
}
