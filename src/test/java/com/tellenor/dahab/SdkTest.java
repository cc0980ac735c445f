/*
 * Tests that start the bundled SDK pieces the way app start does and drive them through their
 * callers' calls. The pieces covered are App Check tokens, crash-reporting keys, breadcrumbs and
 * session markers, the settings cache and report upload, the notification proxy, token sync on
 * reconnect, consent codes, and the conversions of event records and the preference store. Much of
 * this work finishes on other threads, so results are polled with await. restartSdks clears the
 * FirebaseApp singleton to imitate a new process, leaving only what the earlier set of objects
 * wrote to disk to carry over.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import app.appcheck.impl.AppCheckImpl;
import app.appcheck.impl.AppCheckToken;
import app.appcheck.impl.TokenProvider;
import app.support.SessionIdHolder;
import app.support.TaskRunnable;
import app.support.TimedRunnable;
import com.google.firebase.messaging.FirebaseMessaging;
import consent.ConsentSource;
import consent.ConsentState;
import consent.ConsentType;
import crashlytics.bridge.CrashlyticsBridge;
import datastore.coroutines.PreferencesState;
import files.FileStore;
import firebase.FirebaseApp;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reporting.BreadcrumbHandler;
import scheduling.Scheduler;
import tasks.CompletionCallback;
import tasks.Task;

/** The SDK pieces as the app's start joins them, driven through their callers' calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends AppTest {
    final Context app = RuntimeEnvironment.getApplication();

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds in all, then asserts once more, so a
        // condition that is still false fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A token as App Check's callers ask for it: after the stored one is restored. */
    static AppCheckToken token(AppCheckImpl appCheck) throws InterruptedException {
        // The provider is chained after initTask, so the stored token is restored before one is
        // requested; Runnable::run runs the continuation on whichever thread completes initTask.
        Task task = appCheck.initTask.continueWithTask(Runnable::run, new TokenProvider(appCheck));
        await(task::isComplete);
        return (AppCheckToken) task.result();
    }

    /** A new start of the SDKs, as after the app's process is started again. */
    FirebaseApp restartSdks() {
        // Clearing the singleton makes initializeApp build a new set of SDK objects, which must
        // restore from disk what the earlier set wrote.
        FirebaseApp.instance = null;
        return FirebaseApp.initializeApp(app);
    }

    SharedPreferences appCheckStore() {
        // The store's name ends with the current instance's persistence key, so it is only valid
        // once FirebaseApp.instance exists.
        return app.getSharedPreferences("com.google.firebase.appcheck.store." + FirebaseApp.instance.getPersistenceKey(), Context.MODE_PRIVATE);
    }

    @Test
    public void appCheckTokenIsFetchedPersistedRestoredAndRefreshed() throws Exception {
        launch();
        AppCheckImpl appCheck = FirebaseApp.instance.appCheck;
        AppCheckToken first = token(appCheck);
        // A fetched token lives one hour (3,600,000 ms); asking again returns the cached token.
        assertEquals(3600_000L, first.expiresIn);
        assertEquals(first, token(appCheck));
        // The token and its type are written to the store in the background, hence the poll.
        await(() -> "DEFAULT_APP_CHECK_TOKEN".equals(appCheckStore().getString("com.google.firebase.appcheck.TOKEN_TYPE", null)));

        AppCheckImpl restored = restartSdks().appCheck;
        assertEquals(first.token, token(restored).token);
        // Less than five minutes left: a new token is exchanged.
        restored.cachedToken = new AppCheckToken(first.token, System.currentTimeMillis() - 3400_000L, 3600_000L);
        assertNotEquals(first.token, token(restored).token);
    }

    @Test
    public void backendCallsAskAppCheckForItsToken() throws Exception {
        signIn("customer@dahab.test", "customer123");
        // Signing in makes backend calls; a persisted token shows that App Check was asked during
        // them.
        await(() -> "DEFAULT_APP_CHECK_TOKEN".equals(appCheckStore().getString("com.google.firebase.appcheck.TOKEN_TYPE", null)));
    }

    @Test
    public void storedTokenOfUnknownTypeIsRawAndCorruptTypeIsCleared() throws Exception {
        launch();
        // With the stored type UNKNOWN_APP_CHECK_TOKEN, the stored string is restored as the raw
        // token.
        appCheckStore().edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", "raw-token").commit();
        AppCheckImpl appCheck = restartSdks().appCheck;
        await(appCheck.initTask::isComplete);
        assertEquals("raw-token", appCheck.cachedToken.token);

        // A type the store does not recognise leaves no cached token and removes both stored keys.
        appCheckStore().edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "BROKEN").commit();
        appCheck = restartSdks().appCheck;
        await(appCheck.initTask::isComplete);
        assertNull(appCheck.cachedToken);
        assertFalse(appCheckStore().contains("com.google.firebase.appcheck.TOKEN_TYPE"));
        assertFalse(appCheckStore().contains("com.google.firebase.appcheck.APP_CHECK_TOKEN"));
    }

    @Test
    public void crashReportingKeysLogsBreadcrumbsAndSessionMarker() throws Exception {
        launch();
        S0.u_2 core = FirebaseApp.instance.crashCore;
        // A TaskRunnable with a key stores the value under that custom key; with a null key, in a
        // non-debuggable app, the call is skipped without an error.
        new TaskRunnable(core, "screen", (Object) "dashboard", 0).run();
        assertEquals("dashboard", core.controller.metadata.customKeys.keys.get("screen"));
        new TaskRunnable(core, null, (Object) "x", 0).run();
        // With FLAG_DEBUGGABLE set, the same null key throws IllegalArgumentException; the flag is
        // cleared in the catch so the later steps run non-debuggable again.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            new TaskRunnable(core, null, (Object) "x", 0).run();
            fail("a bad key fails in a debuggable app");
        } catch (IllegalArgumentException expected) {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }

        // Logs the time 5 with the text; the log file must begin with the line "5 opened support".
        new TimedRunnable(core, 5L, "opened support", 0).run();
        CrashlyticsBridge analytics = new CrashlyticsBridge(0, (Object) null);
        // Events sent before a breadcrumb handler is registered are dropped and never reach the
        // log.
        analytics.onEvent(new Bundle(), "ignored before a handler");
        analytics.registerBreadcrumbHandler(new BreadcrumbHandler(core));
        Bundle params = new Bundle();
        params.putString("item", "o-1");
        analytics.onEvent(params, "redeem");
        File log = core.controller.logs.logStore.file;
        // Breadcrumbs are written as $A$: followed by JSON holding the event name and parameters;
        // the write is polled for.
        await(() -> read(log).contains("$A$:{\"name\":\"redeem\",\"parameters\":{\"item\":\"o-1\"}}"));
        assertTrue(read(log).startsWith("5 opened support\n"));
        assertFalse(read(log).contains("ignored"));

        File root = new File(app.getFilesDir(), "aqs-test");
        SessionIdHolder sessions = new SessionIdHolder(new S0.x_2(), new Y0.c_2(root));
        // With pending id q1, setting session s1 writes marker sessions/s1/aqs.q1; setting the
        // same id again does not recreate the deleted marker, while the new id s2 gets its own.
        sessions.sessionStore.pendingSessionId = "q1";
        sessions.updateSessionId("s1");
        File marker = new File(root, "sessions/s1/aqs.q1");
        assertTrue(marker.delete());
        sessions.updateSessionId("s1");
        assertFalse(marker.exists());
        sessions.updateSessionId("s2");
        assertTrue(new File(root, "sessions/s2/aqs.q1").exists());
    }

    static String read(File f) {
        try {
            // A missing file reads as an empty string, so polls can start before the log exists; a
            // read error fails the test.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsCacheIsReadAndReportsGoThroughTheTransport() throws Exception {
        launch();
        FileStore store = new FileStore(app);
        CrashlyticsBridge cache = new CrashlyticsBridge(store);
        // Without a cached settings file the read returns null.
        assertNull(cache.readCachedSettings());
        Files.write(new File(store.filesDir, "com.crashlytics.settings.json").toPath(),
                "{\"settings_version\":3,\"cache_duration\":60}".getBytes(StandardCharsets.UTF_8));
        // The expiry is the current time plus cache_duration in seconds: 60 s gives now + 60,000
        // ms, checked to within 5,000 ms.
        long expires = new CrashlyticsBridge(0, new util.ClockImpl(0)).parseSettings(cache.readCachedSettings()).expiresAtMillis;
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 60_000) < 5_000);

        // A report left by an earlier run goes out at the next start.
        File report = new File(FirebaseApp.instance.crashes.reportsDir, "0000000000001-crash.txt");
        Files.write(report.toPath(), "thread: main".getBytes(StandardCharsets.UTF_8));
        // Scheduler.received collects what the transport sends; it is cleared so that the
        // restart's upload is its only entry.
        Scheduler.received.clear();
        restartSdks();
        await(() -> !Scheduler.received.isEmpty());
        assertEquals("thread: main", new String(Scheduler.received.get(0), StandardCharsets.UTF_8));
        // The report file is deleted once sent.
        await(() -> !report.exists());
    }

    @Test
    public void notificationProxyTogglesTokenSyncRunsOnReconnectAndConsentCodesParse() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        CompletionCallback done = new CompletionCallback();
        // Run with true, SessionCore makes the Play services package the notification delegate and
        // completes the callback's task; run with false, it clears the delegate.
        new SessionCore(3, app, done, true).run();
        assertEquals("com.google.android.gms", manager.getNotificationDelegate());
        assertTrue(done.task.isComplete());
        new SessionCore(3, app, new CompletionCallback(), false).run();
        assertNull(manager.getNotificationDelegate());
        // After both runs, proxy_notification_initialized is set in the messaging preferences.
        assertTrue(messaging.NotificationPrefs.get(app).getBoolean("proxy_notification_initialized", false));

        // Connectivity back: the token sync runs once.
        ConnectivityReceiver sync = new ConnectivityReceiver();
        sync.target = new q0.N0_2(new FirebaseMessaging(app));
        sync.registerConnectivityReceiver();
        // One connectivity change runs the sync and clears target, so a later broadcast has
        // nothing to run; the token then appears in the appid preferences.
        sync.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertNull(sync.target);
        await(() -> app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).contains("token"));

        // Code "1" parses to GRANTED, and "10" to UNINITIALIZED.
        assertEquals(ConsentState.GRANTED, CrashlyticsBridge.fromCode("1").getValue());
        assertEquals(ConsentState.UNINITIALIZED, CrashlyticsBridge.fromCode("10").getValue());
        CrashlyticsBridge consent = new CrashlyticsBridge(27);
        // After the first consent type is set from -30, the encoded string starts with "1" and the
        // TCF source's code, and is one character longer than the number of consent types.
        consent.setConsentFromCode(ConsentType.values()[0], -30);
        assertTrue(consent.toString().startsWith("1" + ConsentSource.TCF.code));
        assertEquals(1 + ConsentType.values().length, consent.toString().length());
    }

    @Test
    public void eventRecordCopiesItsParamsAndStoreUpdatesFreezeTheirResult() throws Exception {
        Bundle params = new Bundle();
        params.putLong("value", 250);
        // fromRequest copies the params bundle: setting the record's copy to 1 leaves the caller's
        // bundle at 250, while toRequest carries the changed 1 back along with the name and time
        // 42.
        ChatOutboxTask record = ChatOutboxTask.fromRequest(
                new measurement.EventParcel("purchase", new measurement.EventParams(params), "app", 42L));
        assertTrue(record.toString().startsWith("origin=app,name=purchase,params=Bundle"));
        ((Bundle) record.params).putLong("value", 1);
        measurement.EventParcel back = record.toRequest();
        assertEquals("purchase", back.name);
        assertEquals(42L, back.timeMillis);
        assertEquals(250, params.getLong("value"));
        assertEquals(1, back.params.toBundle().getLong("value"));

        // A store update hands the block unfrozen preferences and freezes what it returns.
        PreferencesState start = new PreferencesState(new HashMap<>(), false);
        boolean[] frozenInBlock = {true};
        // The block records whether the prefs it receives are frozen; updateData returns the new
        // state, which is cast below, so the continuation's callbacks are left empty.
        Object updated = new CrashlyticsBridge(0, new store.BackingStore(start)).updateData((prefs, step) -> {
            frozenInBlock[0] = prefs.getFrozen().get();
            return prefs;
        }, new kotlin.coroutines.Continuation<Object>() {
            @Override
            public kotlin.coroutines.CoroutineContext getContext() {
                return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        });
        // The block saw unfrozen prefs, while the returned state is frozen.
        assertFalse(frozenInBlock[0]);
        assertTrue(((PreferencesState) updated).getFrozen().get());
    }
}
