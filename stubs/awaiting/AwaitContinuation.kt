// Stand-in for the cancellable continuation a task await suspends on: resumes the coroutine with
// the task's outcome, or cancels it.
package awaiting

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

class AwaitContinuation(private val delegate: Continuation<Any?>) {
    fun resumeWith(result: Result<Any?>) = delegate.resumeWith(result)

    fun cancel(cause: Throwable?) = delegate.resumeWithException(cause ?: CancellationException("Task was cancelled"))
}
