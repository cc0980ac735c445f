// Stand-in for the Play services OnCompleteListener as the app's listeners take it.
package tasks;

public interface TaskCompleteListener {
    void onComplete(ReviewTask task);
}
