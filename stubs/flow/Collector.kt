// Stand-in for a FlowCollector: takes each value a flow emits.
package flow

fun interface Collector {
    suspend fun emit(value: Any?)
}
