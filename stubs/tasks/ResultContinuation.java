// Stand-in for the Play services Continuation: a step that gets the finished task.
package tasks;

public interface ResultContinuation {
    Object getToken(ReviewTask task) throws Exception;
}
