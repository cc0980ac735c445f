package datastore.coroutines

import java.util.Collections
import java.util.LinkedHashMap

// Hands the block a mutable, unfrozen copy of the preferences and returns that copy
internal suspend fun copyPreferences(
    prefs: PreferencesState,
    block: suspend (PreferencesState) -> Unit,
): PreferencesState {
    val sourceMap = prefs.preferencesMap
    val map = Collections.unmodifiableMap(sourceMap)
    // The copy is a new LinkedHashMap, so edits to it never reach the source map and entry order
    // is kept.
    val newMap = LinkedHashMap(map)
    // The second argument marks the copy as unfrozen so the block can still edit it.
    val copy = PreferencesState(newMap, false)
    block(copy)
    return copy
}
