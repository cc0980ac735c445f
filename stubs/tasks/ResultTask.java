// Stand-in for the Play services Task as Crashlytics sees it: a Task that can be canceled.
package tasks;

public class ResultTask extends Task {
    public volatile boolean canceled;

    ResultTask() {
    }
}
