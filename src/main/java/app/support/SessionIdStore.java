/*
 * Holds the last accepted session id and a pending id for a session file store, and writes an
 * empty marker file named after the pending id.
 */
package app.support;

import S0.i_2;
import Y0.c_2;

import android.util.Log;

import java.io.IOException;

public final class SessionIdStore {
    public static final i_2 fileSelector = new i_2(0);
    /**
     * Mode 0 of SortComparator orders files newest-modified first.
     */
    public static final SortComparator fileComparator = new SortComparator(0);

    public final c_2 fileStore;

    /**
     * Read and written by SessionIdHolder only while it holds this object's monitor.
     */
    public String sessionId = null;

    public String pendingSessionId = null;

    public SessionIdStore(c_2 fileStore) {
        this.fileStore = fileStore;
    }

    // Creates an empty "aqs." marker file named after the pending id inside the session's files.
    public static void writeSessionMarker(c_2 fileStore, String sessionId, String pendingSessionId) {
        // With either id null nothing is written; an IOException is only logged, so
        // SessionIdHolder still goes on to record the new id.
        if (!(sessionId == null || pendingSessionId == null)) {
            try {
                fileStore.getSessionFile(sessionId, "aqs." + pendingSessionId).createNewFile();
            } catch (IOException e) {
                Log.w("FirebaseCrashlytics", "Failed to persist App Quality Sessions session id.", e);
            }
        }
    }
}
