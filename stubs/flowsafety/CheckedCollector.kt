// Stand-in for the safe collector: passes values on until released, and refuses any after.
package flowsafety

import flow.Collector
import kotlin.coroutines.CoroutineContext

class CheckedCollector(private val collector: Collector, val context: CoroutineContext) : Collector {
    @Volatile
    private var released = false

    /**
     * Unlike kotlinx SafeCollector, this never checks the emitting coroutine context.
     */
    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector used after its collection ended" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
