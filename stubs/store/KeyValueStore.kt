// Stand-in for the DataStore interface: atomic updates and the flow of the stored preferences.
package store

import datastore.coroutines.PreferencesState
import flow.DataFlow

interface KeyValueStore {
    suspend fun updateData(transform: suspend (PreferencesState) -> PreferencesState): PreferencesState

    fun data(): DataFlow
}
