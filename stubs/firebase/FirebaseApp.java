// Stand-in for FirebaseApp: the app's context and the name that keys its stored state, and the
// SDKs' start (FirebaseInitProvider's initializeApp in a real app): the App Check component made by
// its registered factory, with its attestation provider, and crash reporting.
package firebase;

import android.content.Context;
import app.appcheck.impl.AppCheckImpl;
import backends.Destination;
import components.ComponentContainer;
import components.ComponentProvider;
import crashlytics.bridge.CrashlyticsBridge;
import crashreports.ReportQueue;
import eventtransport.ReportTransport;
import eventtransport.TransportRuntime;
import files.FileStore;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.json.JSONObject;
import provider.TokenExchangeProvider;
import reporting.CrashController;
import ui.callbacks.ProfileIdentityJob;

public final class FirebaseApp {
    public static volatile FirebaseApp instance;
    private static boolean handlerInstalled;
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    public final Context applicationContext;
    public final String name;
    public volatile boolean deleted;
    public AppCheckImpl appCheck;
    public CrashController crashes;
    public S0.u_2 crashCore;
    public ReportQueue reportQueue;

    public FirebaseApp(Context context, String name) {
        this.applicationContext = context.getApplicationContext();
        this.name = name;
    }

    public void checkNotDeleted() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }

    public String getPersistenceKey() {
        // This uses the raw name and package; FirebaseApp joins Base64 forms of the name and app
        // id.
        return name + "+" + applicationContext.getPackageName();
    }

    /** Once per application: App Check through its component factory, then crash reporting. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Unlike FirebaseApp, another application context makes a new default app here, and no
        // FirebaseOptions are read.
        if (instance != null && instance.applicationContext == context.getApplicationContext()) return instance;
        FirebaseApp app = new FirebaseApp(context, "[DEFAULT]");
        ComponentContainer container = new ComponentContainer() {
            public Object get(Class type) {
                return app;
            }

            public inject.Provider getProvider(Class type) {
                return () -> null;
            }

            public Object getQualified(ComponentProvider q) {
                return q.type == ScheduledExecutorService.class ? SCHEDULER : POOL;
            }
        };
        ComponentProvider executor = new ComponentProvider(Object.class, Executor.class);
        app.appCheck = (AppCheckImpl) new ProfileIdentityJob(executor, executor, executor,
                new ComponentProvider(Object.class, ScheduledExecutorService.class), 0).create(container);
        // The attestation server is a plain stand-in at the SDK's edge: it hands out an hour-long token.
        app.appCheck.provider = new TokenExchangeProvider(POOL, POOL, () -> new JSONObject()
                .put("token", UUID.randomUUID().toString()).put("expiresIn", 3600_000L).toString());
        app.startCrashReporting();
        instance = app;
        return app;
    }

    /** Crash reports are written on an uncaught exception; at start the cached settings let the
     * reports of earlier runs go out through the data transport. */
    void startCrashReporting() {
        FileStore store = new FileStore(applicationContext);
        crashes = new CrashController(store);
        crashCore = new S0.u_2(new S0.p_2(applicationContext, new File(store.filesDir, "log")));
        TransportRuntime.initialize(applicationContext);
        reportQueue = new ReportQueue(new ReportTransport(TransportRuntime.getInstance()
                .newTransport(new Destination("crash-reports", null)).transportContext));
        crashes.uploadTask.sender = report -> {
            try {
                TransportRuntime.getInstance().eventStore.add(reportQueue.transport.transportContext, Files.readAllBytes(report.toPath()));
            } catch (java.io.IOException e) {
                return;
            }
            new app.appcheck.impl.AnimationEndAction(reportQueue, 8, new CountDownLatch(1)).run();
        };
        if (!handlerInstalled) {
            handlerInstalled = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                new CrashlyticsBridge(0, instance.crashes).handleUncaughtException(new config.SettingsProvider() { }, thread, e);
                if (previous != null) previous.uncaughtException(thread, e);
            });
        }
        POOL.execute(() -> {
            JSONObject cached = new CrashlyticsBridge(store).readCachedSettings();
            util.ClockImpl clock = new util.ClockImpl(0);
            // Without a settings cache the SDK goes on with its default settings.
            new CrashlyticsBridge(0, new com.google.android.gms.internal.measurement.I1_2(null, 0, crashes)).then(cached == null
                    ? new service.FallbackImpl(10, false).parse(clock, cached) : new CrashlyticsBridge(0, clock).parseSettings(cached));
        });
    }
}
