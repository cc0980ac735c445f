// Stand-in for the Play services Task handed to completion listeners (review flow, FCM token).
package tasks;

public class ReviewTask extends ResultTask {
    ReviewTask() {
    }

    public final ReviewTask addOnCompleteListener(TaskCompleteListener listener) {
        addOnCompleteListener((OnCompleteListener) t -> listener.onComplete(this));
        return this;
    }
}
