/*
 * Sets up App Check state for one FirebaseApp: a token store in a SharedPreferences file keyed by
 * the app's persistence key, the executors later token work runs on, and the listener lists. The
 * constructor ends by queueing a restore of the saved token on blockingExecutor
 * (AnimationEndAction case 0) and exposes its completion as initTask. After that, TokenProvider
 * reads and refreshes cachedToken and tokenTask.
 */
package app.appcheck.impl;

import components.LazyValue;

import common.Clock;
import common.UiFactory;

import android.app.Application;
import android.content.Context;

import firebase.FirebaseApp;

import inject.Provider;

import interop.AppCheckInterop;

import lifecycle.AppStateTracker;

import local.IntSetting;

import provider.TokenExchangeProvider;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import tasks.CompletionCallback;
import tasks.PendingTask;

public final class AppCheckImpl implements AppCheckInterop {
    public final FirebaseApp app;
    public final Executor backgroundExecutor;
    public final Executor blockingExecutor;
    /**
     * Set by the startup restore and by handleToken, and read by getToken.
     */
    public AppCheckToken cachedToken;
    public final PendingTask initTask;
    public final Executor lightweightExecutor;
    public TokenExchangeProvider provider;
    public final Clock refreshTaskSource;
    public final ExpiryHolder refreshState;
    public final StorageHelper storageHelper;
    public final ArrayList tokenChangeListeners;
    public final ArrayList tokenListeners;
    /**
     * The token request in progress. Callers reuse it until it completes or is canceled.
     */
    public PendingTask tokenTask;
    public final Provider internalProvider;

    public AppCheckImpl(FirebaseApp firebaseApp, Provider internalProvider, Executor backgroundExecutor, Executor lightweightExecutor, Executor blockingExecutor, ScheduledExecutorService scheduledExecutorService) {
        UiFactory.checkNotNull(firebaseApp);
        UiFactory.checkNotNull(internalProvider);
        this.app = firebaseApp;
        this.internalProvider = internalProvider;
        this.tokenListeners = new ArrayList();
        this.tokenChangeListeners = new ArrayList();
        Object logger = StorageHelper.logger;
        StorageHelper storageHelper = new StorageHelper();
        firebaseApp.checkNotDeleted();
        Context context = firebaseApp.applicationContext;
        String persistenceKey = firebaseApp.getPersistenceKey();
        UiFactory.checkNotNull(context);
        UiFactory.checkNotEmpty(persistenceKey);
        // The file name includes the persistence key, so each FirebaseApp keeps its own stored
        // token.
        storageHelper.storage = new LazyValue(new PreferencesProvider(0, context, "com.google.firebase.appcheck.store." + persistenceKey));
        this.storageHelper = storageHelper;
        firebaseApp.checkNotDeleted();
        new IntSetting(3);
        new Clock(4, false);
        ExpiryHolder expiryHolder = new ExpiryHolder();
        // -1 means no refresh time yet; handleToken sets the first one.
        expiryHolder.expiryTime = -1L;
        Application application = (Application) context.getApplicationContext();
        AppStateTracker.initialize(application);
        AppStateTracker.instance.addListener(new ForegroundListener());
        this.refreshState = expiryHolder;
        this.backgroundExecutor = backgroundExecutor;
        this.lightweightExecutor = lightweightExecutor;
        this.blockingExecutor = blockingExecutor;
        CompletionCallback completion = new CompletionCallback();
        // The restore runs off the calling thread, so cachedToken stays null until this task has
        // run and found a stored token.
        blockingExecutor.execute(new AnimationEndAction(this, 0, completion));
        this.initTask = completion.task;
        this.refreshTaskSource = new Clock(4, false);
    }
}
