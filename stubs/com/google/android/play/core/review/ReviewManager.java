// Stand-in for Play's in-app review manager: with no Play Store here the review request ends at
// once, and its listener goes on as after a finished request.
package com.google.android.play.core.review;

import tasks.PendingTask;
import tasks.ReviewTask;

public final class ReviewManager {
    /** The request for a review flow, done with no review info. */
    public ReviewTask requestReviewFlow() {
        PendingTask request = new PendingTask();
        request.setResult(null);
        return request;
    }
}
