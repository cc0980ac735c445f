// Stand-in for a flow's producer block.
package store

import flow.Collector

fun interface FlowBlock {
    suspend fun invoke(collector: Collector)
}
