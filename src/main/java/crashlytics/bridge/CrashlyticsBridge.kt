/*
 * Bundles many unrelated callbacks behind one class, where the integer type picks what value holds
 * and each member casts value to the kind it needs, so calling a member whose cast does not match
 * the stored value throws ClassCastException. Consent helpers keep an EnumMap from consent type to
 * its source and print it as a digit string. Settings helpers read a cached JSON file and pick a
 * parser by settings_version. Crash handling chains a CrashTask onto the controller's worker queue
 * and blocks until it finishes, after which then() submits reports. Other members pass connection,
 * analytics, flow and preference-store calls on to the object held in value.
 */
package crashlytics.bridge

import analytics.AnalyticsEventReceiver
import analytics.BreadcrumbSource
import android.content.Context
import android.os.BadParcelableException
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import awaiting.AwaitContinuation
import com.google.android.gms.internal.measurement.I1_2
import com.google.android.gms.internal.measurement.f0_2
import com.google.android.gms.internal.measurement.h0_2
import com.google.android.gms.internal.measurement.i0_2
import config.SettingsProvider
import connection.ConnectionResult
import consent.ConsentParser
import consent.ConsentSource
import consent.ConsentState
import consent.ConsentType
import datastore.coroutines.PreferencesState
import datastore.coroutines.editPreferences
import deferred.PendingAction
import events.EventHandler
import events.TaskStep
import files.FileStore
import flow.Collector
import flow.DataFlow
import flowsafety.CheckedCollector
import helpers.TaskUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.StringWriter
import java.util.Arrays
import java.util.EnumMap
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.TimeoutException
import json.EncoderConfig
import json.JsonValueWriter
import kotlin.coroutines.coroutineContext
import listeners.OnEventListener
import logging.AnalyticsEventLogger
import measurement.AnalyticsConnectorImpl
import org.json.JSONException
import org.json.JSONObject
import providers.ValueProvider
import reporting.BreadcrumbHandler
import reporting.CrashController
import reporting.CrashTask
import reporting.DeferredAnalytics
import reporting.IoUtils
import app.support.TimedRunnable
import reporting.TaskAwaiter
import runtime.ContextFactory
import service.ConnectionCallbacks
import service.ConnectionFailedListener
import service.ConnectionReportCallbacks
import service.FallbackImpl
import service.ServiceClient
import settings.AppSettings
import settings.SettingsTransform
import store.BackingStore
import store.FlowBlock
import store.KeyValueStore
import tasks.OnCompleteListener
import tasks.ResultTask
import tasks.Task
import tasks.TaskContinuation
import util.ClockImpl

// Multi-purpose adapter: [type] selects what [value] holds and which members apply.
class CrashlyticsBridge(
    val type: Int,
    var value: Any?,
) : ValueProvider,
    BreadcrumbSource,
    AnalyticsEventLogger,
    AnalyticsEventReceiver,
    TaskContinuation,
    ConnectionReportCallbacks,
    ConnectionCallbacks,
    ConnectionFailedListener,
    DataFlow,
    OnCompleteListener,
    KeyValueStore {

    /**
     * Leaves value null, so registerBreadcrumbHandler must fill it before onEvent has anything to
     * forward to.
     */
    constructor(type: Int, z: Boolean) : this(type, null)
    /**
     * Copies the given map into a fresh EnumMap, so later setConsentStatus calls do not change the
     * caller's map; type 27 makes toString print the consent digits.
     */
    constructor(p1: EnumMap<ConsentType, ConsentSource>) : this(27, p1.let {
        EnumMap<ConsentType, ConsentSource>(ConsentType::class.java).apply { putAll(it) }
    })
    /**
     * Type 27 gets an empty EnumMap and any other type an empty HashSet; for example
     * CrashlyticsBridge(27).toString() prints 1 followed by UNSET's code once per consent type.
     */
    constructor(p1: Int) : this(p1, if (p1 == 27) EnumMap<ConsentType, ConsentSource>(ConsentType::class.java) else HashSet<Any>())
    /**
     * Type 18 points value at the settings cache file inside the store's files directory, which
     * readCachedSettings later opens.
     */
    constructor(p1: FileStore) : this(18, File((p1.filesDir as File), "com.crashlytics.settings.json"))
    constructor(p1: Function1<*, *>) : this(24, p1)
    /**
     * Type 9 holds the CrashTask whose controller the type-9 branch of then() uses.
     */
    constructor(p1: CrashTask, p2: String) : this(9, p1)

    companion object {
        // @Volatile makes a write from one thread visible to readers on other threads without
        // locking.
        @JvmField
        @Volatile
        var sInstance: CrashlyticsBridge? = null

        // Wraps an analytics event as {"name": ..., "parameters": {...}}
        @JvmStatic
        fun buildEventJson(bundle: Bundle, name: String): String {
            // For a bundle holding value=5 and the name purchase, the result is
            // {"name":"purchase","parameters":{"value":5}}.
            val event = JSONObject()
            val params = JSONObject()
            for (key in bundle.keySet()) {
                // bundle.get hands back the raw value, and JSONObject.put throws JSONException for
                // values it cannot hold, such as NaN; onEvent catches that.
                params.put(key, bundle.get(key))
            }
            event.put("name", name)
            event.put("parameters", params)
            return event.toString()
        }

        // A single-character code maps to a consent state; anything else is uninitialized.
        @JvmStatic
        fun fromCode(value: String?): CrashlyticsBridge {
            val status: ConsentState
            // Only a non-null, one-character string is parsed; null, an empty string or a
            // two-character string such as ab all give UNINITIALIZED.
            if (!TextUtils.isEmpty(value) && value?.length == 1) {
                status = ConsentParser.parseState(value!![0])
            } else {
                status = ConsentState.UNINITIALIZED
            }
            // Type 28 marks an instance whose value is a ConsentState.
            return CrashlyticsBridge(28, status)
        }
    }

    override fun onConnectionResult(result: ConnectionResult) {
        val client = value as ServiceClient
        // Error code 0 requests the remote service with the client's required scopes; any other
        // code goes to the failed listener if one is set and is otherwise dropped.
        if (result.errorCode == 0) {
            client.getRemoteService(null, client.requiredScopes())
        } else {
            val failedListener = client.connectionFailedListener
            if (failedListener != null) {
                failedListener.onConnectionFailed(result)
            }
        }
    }

    // Forwards analytics events to the breadcrumb handler, if one is registered
    override fun onEvent(params: Bundle, name: String) {
        // With no handler registered yet the event is dropped silently; a non-null value of
        // another type throws ClassCastException.
        val handler = value as BreadcrumbHandler? ?: return
        try {
            // The serialized event is prefixed with the literal $A$: before it is queued.
            val analyticsEvent = "\$A\$:${buildEventJson(params, name)}"
            val core = handler.core
            // Elapsed milliseconds since the core started travel with the message into a
            // TimedRunnable on the common executor, so the caller does not wait for the breadcrumb
            // to be written.
            val sinceStart = System.currentTimeMillis() - core.startTime
            core.executors.common.submit(TimedRunnable(core, sinceStart, analyticsEvent, 0))
        } catch (e: JSONException) {
            // Only serialization failures are caught; the event is logged and lost, while other
            // exceptions propagate to the caller.
            Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null)
        }
    }

    override fun onConnectionSuspended(p1: Int) {
        // Both connection callbacks cast value to the same listener type and pass their arguments
        // through unchanged.
        val listener = value as com.google.android.gms.common.api.c_2
        listener.onConnectionSuspended(p1)
    }

    override fun onConnected() {
        val listener = value as com.google.android.gms.common.api.c_2
        listener.onConnected()
    }

    override fun onConnectionFailed(p1: ConnectionResult) {
        val listener = value as com.google.android.gms.common.api.d_2
        listener.onConnectionFailed(p1)
    }

    override suspend fun updateData(transform: suspend (PreferencesState) -> PreferencesState): PreferencesState {
        val j = value as BackingStore
        // Each update runs the caller's transform through editPreferences, which freezes the state
        // the transform returned before the store keeps it.
        return j.updateData { prefs -> editPreferences(prefs, transform) }
    }

    override fun registerBreadcrumbHandler(p1: BreadcrumbHandler) {
        // Replaces whatever value held, so this belongs only on an instance used as a breadcrumb
        // source; onEvent reads the handler stored here.
        value = p1
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null)
        }
    }

    override fun get(): Any? = when (type) {
        // Type 2 holds another bridge whose value is a Context, and each call builds a new
        // ContextFactory with fresh clocks; every other type returns value itself.
        2 -> {
            val context = (value as CrashlyticsBridge).value as Context
            val wallClock = FallbackImpl(6, false)
            val monotonicClock = ClockImpl(5)
            ContextFactory(context, wallClock, monotonicClock)
        }
        else -> value
    }

    // Runs the producing block against a collector bound to the caller's context
    override suspend fun collect(collector: Collector) {
        // The caller's coroutine context is captured so CheckedCollector can check emissions
        // against it.
        val context = coroutineContext
        val channelFlow = CheckedCollector(collector, context)
        try {
            val j = (value as FlowBlock)
            j.invoke(channelFlow)
        } finally {
            // release runs in finally, so the collector is released even when the block throws or
            // is cancelled.
            channelFlow.release()
        }
    }

    override fun logEvent(p1: Bundle) {
        val j = value as AnalyticsConnectorImpl
        // Logs with origin clx and event name _ae, passing the bundle unchanged.
        j.logEvent("clx", "_ae", p1)
    }

    override fun then(p1: Any?): ResultTask = when (type) {
        // Type 9 runs at crash time: null settings give an already-completed null task and nothing
        // is sent.
        9 -> {
            val c = p1 as AppSettings?
            val n1 = (value as CrashTask).controller
            if (c == null) {
                Log.w(
                    "FirebaseCrashlytics",
                    "Received null app settings, cannot send reports at crash time.",
                    null
                )
                TaskUtils.forResult(null)
            } else {
                val submitTask = CrashController.submitReports(n1)
                // whenAll completes only after both report submission and the upload scheduled on
                // the common executor finish.
                TaskUtils.whenAll(Arrays.asList<Task>(submitTask, n1.uploadTask.schedule(null, n1.executors.common)))
            }
        }
        else -> {
            // Every other type is the startup path, where value's second element must be a
            // CrashController.
            val c = p1 as AppSettings?
            val j = value as I1_2
            if (c == null) {
                Log.w(
                    "FirebaseCrashlytics",
                    "Received null app settings at app startup. Cannot send cached reports",
                    null
                )
                TaskUtils.forResult(null)
            } else {
                val n1 = j.second as CrashController
                // Here the submit and upload tasks are not awaited; the method returns a completed
                // null task straight away.
                CrashController.submitReports(n1)
                n1.uploadTask.schedule(null, n1.executors.common)
                // Completes unsentReportsAvailable with null once reports have been handed off.
                n1.unsentReportsAvailable.trySetResult(null)
                TaskUtils.forResult(null)
            }
        }
    }

    override fun data(): DataFlow {
        val j = value as BackingStore
        // Returns the store's data flow itself rather than a copy.
        return j.data
    }

    fun serialize(p2: Any?): String {
        val writer = StringWriter()
        // An IOException is swallowed, so the returned string holds whatever was written before
        // the failure.
        try {
            val config = value as EncoderConfig
            val valueWriter = JsonValueWriter(
                writer,
                config.objectEncoders,
                config.valueEncoders,
                config.fallbackEncoder,
                config.ignoreNullValues
            )
            valueWriter.add(p2)
            valueWriter.finish()
            // Flushing pushes buffered output into the StringWriter; without it toString could
            // miss the tail of the JSON.
            valueWriter.jsonWriter.flush()
        } catch (e: IOException) {
        }
        return writer.toString()
    }

    // Installs the handler and runs the actions queued before it was available
    fun setCallbackAndDrain(p1: EventHandler) {
        val j = value as DeferredAnalytics
        // The handler is set before draining, so each queued action finds it in place when it
        // runs.
        j.handler = p1
        val iterator = (j.pendingActions as LinkedList<*>).iterator()
        // Actions run in the order they were queued; if one throws, the list is not cleared and
        // every action, including those already run, stays queued.
        while (iterator.hasNext()) {
            (iterator.next() as PendingAction).run()
        }
        (j.pendingActions as LinkedList<*>).clear()
    }

    fun handleUncaughtException(settingsProvider: SettingsProvider, thread: Thread, throwable: Throwable) {
        val controller = (value as CrashController)
        // Locking the controller makes concurrent uncaught exceptions be handled one at a time.
        synchronized(controller) {
            val message = "Handling uncaught exception \"$throwable\" from thread ${thread.name}"
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", message, null)
            }
            val currentTimeMillis = System.currentTimeMillis()
            val worker = controller.executors.common
            val crashTask = CrashTask(controller, currentTimeMillis, throwable, thread, settingsProvider)
            // Chain the crash handling onto the worker's task queue
            val crashTaskResult = synchronized(worker.lock) {
                // Under the worker lock the crash step is appended after the current tail, so it
                // runs after earlier queued work; storing it as the new tail makes later
                // submissions wait for it.
                val next = worker.tail.continueWithTask(worker.executor, TaskStep(9, crashTask))
                worker.tail = next
                next
            }
            try {
                // Blocks the crashing thread until the chained task finishes; a timeout and any
                // other exception are logged, and nothing is rethrown.
                TaskAwaiter.await(crashTaskResult)
            } catch (exception: TimeoutException) {
                Log.e("FirebaseCrashlytics", "Cannot send reports. Timed out while fetching settings.", null)
            } catch (exception: Exception) {
                Log.e("FirebaseCrashlytics", "Error handling uncaught exception", exception)
            }
        }
    }

    fun parseSettings(json: JSONObject): AppSettings {
        // getInt throws JSONException when settings_version is missing or not a number.
        val settingsVersion = json.getInt("settings_version")
        val transform: SettingsTransform
        // Version 3 selects ClockImpl(10); any other version logs an error and selects
        // FallbackImpl(10, false).
        if (settingsVersion != 3) {
            Log.e(
                "FirebaseCrashlytics",
                "Could not determine SettingsJsonTransform for settings version $settingsVersion. "
                        + "Using default settings values.",
                null
            )
            transform = FallbackImpl(10, false)
        } else {
            transform = ClockImpl(10)
        }
        // Both transforms receive value, so this instance must hold a ClockImpl.
        return transform.parse(value as ClockImpl, json)
    }

    override fun onComplete(task: Task) {
        // An exception is checked before cancellation, so a failed task always resumes with that
        // failure.
        val exception: Exception? = task.exception()
        if (exception == null) {
            // A task that ended without an exception but was canceled cancels the continuation
            // instead of resuming it.
            if ((task as ResultTask).canceled) {
                (value as AwaitContinuation).cancel(null)
            } else {
                val obj = task.result()
                (value as AwaitContinuation).resumeWith(Result.success(obj))
            }
        } else {
            val failure = Result.failure<Any?>(exception)
            (value as AwaitContinuation).resumeWith(failure)
        }
    }

    /**
     * Returns cached settings or null if file is missing or invalid.
     *
     * @return a valid settings JSON, or null.
     */
    fun readCachedSettings(): JSONObject? {
        // fis stays null when the file is missing or opening fails, and closeQuietly in finally
        // still receives it.
        var fis: FileInputStream? = null
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }

        try {
            val j = value as File
            // A missing file returns null with only a verbose log; an unreadable file or invalid
            // JSON logs an error and also returns null.
            if (!j.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
            fis = FileInputStream(j)
            return JSONObject(IoUtils.streamToString(fis))
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
            return null
        } finally {
            IoUtils.closeQuietly(fis, "Error while closing settings cache file.")
        }
    }

    // Registers the listener once; falls back to the dynamite thread if the direct call fails
    fun addEventListener(listener: OnEventListener) {
        val client = this.value as h0_2
        // The duplicate check and the insert share one lock on the list, so two threads cannot add
        // the same listener twice.
        val wrapper = synchronized(client.listeners) {
            var i = 0
            while (i < client.listeners.size) {
                // Compares with equals against the first item of each stored pair.
                if (listener == (client.listeners.get(i) as Pair<*, *>).first) {
                    Log.w(client.tag, "OnEventListener already registered.")
                    // This return sits inside the inline synchronized block, so it leaves
                    // addEventListener entirely and nothing is registered.
                    return
                }
                i++
            }
            val created = f0_2(listener)
            client.listeners.add(Pair(listener, created))
            created
        }
        // With no service present, registration goes straight to the worker below.
        if (client.service != null) {
            try {
                client.service.registerOnMeasurementEventListener(wrapper)
                // Success returns here; each of the exceptions caught below only logs and then
                // falls through to the worker.
                return
            } catch (e1: RemoteException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e2: BadParcelableException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e3: IllegalArgumentException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e4: IllegalStateException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e5: NetworkOnMainThreadException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e6: NullPointerException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e7: SecurityException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            } catch (e8: UnsupportedOperationException) {
                Log.w(
                    client.tag,
                    "Failed to register event listener on calling thread. " +
                            "Trying again on the dynamite thread."
                )
            }
        }

        // The same wrapper that was stored in the list is passed on, so the listener stays paired
        // with what gets registered.
        client.runOnWorker(i0_2(client, wrapper, 3))
    }

    fun setConsentFromCode(key: ConsentType, code: Int) {
        // -30 gives TCF, -20 and 0 both give API, -10 gives MANIFEST, 30 gives INITIALIZATION, and
        // any other code gives UNSET; for example code 0 stores API.
        val status: ConsentSource =
            if (code != -30) {
                if (code != -20) {
                    if (code != -10) {
                        if (code != 0) {
                            if (code != 30) {
                                ConsentSource.UNSET
                            } else {
                                ConsentSource.INITIALIZATION
                            }
                        } else {
                            ConsentSource.API
                        }
                    } else {
                        ConsentSource.MANIFEST
                    }
                } else {
                    ConsentSource.API
                }
            } else {
                ConsentSource.TCF
            }
        val j = value as EnumMap<ConsentType, ConsentSource>
        // put replaces any earlier source recorded for the key.
        j.put(key, status)
    }

    // For type 27: "1" followed by the code of each consent type's source
    override fun toString(): String = when (type) {
        27 -> {
            // The string starts with a leading 1, ahead of the per-type codes.
            val builder: StringBuilder = StringBuilder().also {
                it.append(1)
            }
            val enumParameters = ConsentType.values()
            // Types are visited in enum declaration order, and a type with no entry prints UNSET's
            // code, so the length is always one more than the number of consent types.
            for (param in enumParameters) {
                val status = (value as EnumMap<ConsentType, ConsentSource>)[param] ?: ConsentSource.UNSET
                builder.append(status.code)
            }
            builder.toString()
        }
        else -> super.toString()
    }

    fun setConsentStatus(p1: ConsentType, p2: ConsentSource) {
        val j = value as EnumMap<ConsentType, ConsentSource>
        // Stores the source directly, overwriting any earlier one for that type.
        j.put(p1, p2)
    }
}
