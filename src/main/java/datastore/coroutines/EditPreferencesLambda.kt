package datastore.coroutines

// Runs the transform, then freezes the preferences it returned
internal suspend fun editPreferences(
    prefs: PreferencesState,
    block: suspend (PreferencesState) -> PreferencesState,
): PreferencesState {
    val result = block(prefs)
    // Freezing happens after the block returns, so the transform can still mutate its result; a
    // block that throws leaves nothing frozen.
    result.frozen.set(true)
    return result
}
