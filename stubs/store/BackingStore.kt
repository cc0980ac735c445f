// Stand-in for the DataStore's backing store: keeps the current preferences in memory, swaps in
// each update whole (a transform is run again if another update won the race) and emits the
// current preferences to each collector.
package store

import datastore.coroutines.PreferencesState
import flow.Collector
import flow.DataFlow
import java.util.concurrent.atomic.AtomicReference

class BackingStore(initial: PreferencesState) {
    private val current = AtomicReference(initial)

    val data: DataFlow = object : DataFlow {
        // This emits the current value once; DataStore's flow also emits each later update.
        override suspend fun collect(collector: Collector) = collector.emit(current.get())
    }

    suspend fun updateData(transform: suspend (PreferencesState) -> PreferencesState): PreferencesState {
        while (true) {
            val before = current.get()
            val after = transform(before)
            if (current.compareAndSet(before, after)) return after
        }
    }
}
