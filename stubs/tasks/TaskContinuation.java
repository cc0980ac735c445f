// Stand-in for the Play services SuccessContinuation: a step from a result to the next task.
// Java callers name it handleToken, Kotlin callers then; each implements one name.
package tasks;

public interface TaskContinuation {
    default ResultTask handleToken(Object value) throws Exception {
        return then(value);
    }

    default ResultTask then(Object value) throws Exception {
        return handleToken(value);
    }
}
