// Stand-in for a cold Flow: collecting runs the producer against the collector.
package flow

interface DataFlow {
    suspend fun collect(collector: Collector)
}
