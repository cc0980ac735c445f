// Stand-in for the DataStore MutablePreferences: the preferences map and whether it is frozen.
package datastore.coroutines

import java.util.concurrent.atomic.AtomicBoolean

class PreferencesState(private val map: MutableMap<Any?, Any?>, startFrozen: Boolean) {
    val frozen = AtomicBoolean(startFrozen)

    val preferencesMap: Map<Any?, Any?>
        get() = map
}
