/*
 * Keeps the current session id in a SessionIdStore and, under the store's monitor, writes a marker
 * file only when the id actually changes.
 */
package app.support;

import S0.x_2;
import Y0.c_2;

import java.util.Objects;

public final class SessionIdHolder {
    public final x_2 delegate;

    public final SessionIdStore sessionStore;

    public SessionIdHolder(x_2 delegate, c_2 fileStore) {
        this.delegate = delegate;
        this.sessionStore = new SessionIdStore(fileStore);
    }

    public final void updateSessionId(String sessionId) {
        SessionIdStore store = this.sessionStore;
        synchronized (store) {
            // Objects.equals is null-safe, so repeating the same id, null included, does nothing;
            // the marker is written before the field takes the new id.
            if (!Objects.equals(store.sessionId, sessionId)) {
                SessionIdStore.writeSessionMarker(store.fileStore, sessionId, store.pendingSessionId);
                store.sessionId = sessionId;
            }
        }
    }
}
