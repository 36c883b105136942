/*
 * Holds an application Context and uses it for several unrelated services: loading emoji metadata
 * on a throwaway background thread, checking whether the binder caller is an instant app, sending
 * credential get and clear requests to a provider chosen by ProviderFactory, reading package data,
 * and wiring a RuntimeComponent out of providers. Most instance methods dereference context with
 * !! or throw when it is null, so an instance built with the no-argument constructor needs context
 * assigned before use. The credential methods turn callback-style providers into suspend functions
 * and tie coroutine cancellation to a CancellationSignal handed to the provider.
 */
package app.account

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.CancellationSignal
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
import java.util.concurrent.ThreadFactory
import callbacks.GetCredentialCallback
import clocks.TimeSources
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.wrappers.InstantApps
import common.Composite
import credentials.CallbackExecutor
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import dagger.internal.InstanceFactory
import handlers.TaskHandler
import dagger.internal.DoubleCheck
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import modules.ContextModule
import psycho.wids.naka.startup.SignUpAct
import runtime.Assembly
import runtime.ExecutorSource
import runtime.RuntimeComponent
import scheduling.SchedulerFactory
import store.ConfigProvider
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import tasks.LoaderTask
import wiring.ServiceConfig

class AppInitializer: MetadataRepoLoader {
    @JvmField
    var context: Context? = null

    /**
     * Leaves context null; the public field must be set before any method that reads it.
     */
    constructor()
    /**
     * Keeps the given Context as is, not its application context; the Byte only selects this
     * overload.
     */
    constructor(context: Context, marker: Byte) {
        this.context = context
    }
    /**
     * Mode 3 takes the application context without checks, so a null applicationContext is stored
     * silently; any other mode fails fast through Preconditions when either the given context or
     * its application context is null.
     */
    constructor(context: Context, mode: Int) {
        when (mode) {
            3 -> this.context = context.applicationContext
            else -> {
                Preconditions.checkNotNull(context)
                val applicationContext = context.applicationContext
                Preconditions.checkNotNull(applicationContext)
                this.context = applicationContext
            }
        }
    }

    // Loads on a single background thread that is released when idle.
    override fun load(callback: MetadataRepoLoaderCallback) {
        val threadFactory = ThreadFactory { Thread(it, "EmojiCompatInitializer") }
        // Core size 0 with a maximum of 1 means the first task starts the only worker and later
        // tasks wait in the unbounded deque; the 15 second keep-alive bounds how long that worker
        // stays idle.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)
        // Lets the idle timeout apply to core threads too, which needs the non-zero keep-alive set
        // above.
        executor.allowCoreThreadTimeOut(true)
        // The task gets this loader, the callback and the executor itself.
        executor.execute(LoaderTask(this, callback, executor, 2))
    }

    fun isCallerInstantApp(): Boolean {
        // When the caller is this same process, the package-name lookup is skipped and InstantApps
        // checks the app's own context instead.
        val uid = Binder.getCallingUid()
        val appContext = context
        if (uid == android.os.Process.myUid()) return InstantApps.isInstantApp(appContext!!)

        val pm = appContext!!.packageManager
        // getNameForUid returns null for an unknown uid, which is reported as not an instant app.
        val callingPackage = pm.getNameForUid(Binder.getCallingUid()) ?: return false
        return appContext.packageManager.isInstantApp(callingPackage)
    }

    suspend fun clearCredential(request: ClearCredentialStateRequest) {
        // Suspends until the TaskHandler resumes the continuation, either from the provider's
        // callback or from the error path below.
        suspendCancellableCoroutine<Any?> { continuation ->
            val cancellationSignal = CancellationSignal()
            // Cancelling the coroutine cancels the signal passed to the provider, so an in-flight
            // clear can be abandoned.
            continuation.invokeOnCancellation {
                cancellationSignal.cancel()
            }
            val outcomeReceiver = TaskHandler(continuation, 27)
            val executor = CallbackExecutor()

            val controller = ProviderFactory.getBestProvider(ProviderFactory(context, 1))

            if (controller == null) {
                val exception = ClearCredentialProviderConfigurationException(
                    "clearCredentialStateAsync no provider dependencies found - please ensure the desired provider dependencies are added"
                )
                // The error goes to the same receiver a provider would call, so the caller has a
                // single outcome path for both cases.
                outcomeReceiver.onError(exception)
            } else {
                controller.onClearCredential(
                    request,
                    cancellationSignal,
                    executor,
                    outcomeReceiver
                )
            }
        }
    }

    // Wires the runtime component from its providers.
    fun buildComponent(): RuntimeComponent {
        // Throws IllegalStateException with the message "android.content.Context must be set" when
        // context was never assigned.
        val sourceContext = context ?: throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        val component = RuntimeComponent()
        // DoubleCheck.provider memoizes, so each wrapped provider creates its instance once and
        // every consumer wired below shares it.
        component.executorProvider = DoubleCheck.provider(ExecutorSource.INSTANCE)
        val contextHolder = InstanceFactory.create(sourceContext)
        component.contextProvider = contextHolder
        val configProvider = ConfigProvider(contextHolder)
        // The registry provider depends on both the raw context holder and a ConfigProvider built
        // over it.
        component.registryProvider = DoubleCheck.provider(Composite(contextHolder, configProvider, 24, false))
        // These lines read back fields assigned just above, so each assignment must stay ahead of
        // its read or an unset provider gets wired in.
        val contextSource = component.contextProvider
        component.schemaProvider = ConfigProvider(contextSource)
        val moduleProvider = DoubleCheck.provider(ContextModule(contextSource, 20))
        val schemaProvider = component.schemaProvider
        // One memoized store instance fills the store, event and guard slots of ServiceConfig and
        // both store arguments of the uploader Assembly.
        val storeProvider = DoubleCheck.provider(Assembly(schemaProvider, moduleProvider))
        component.storeProvider = storeProvider
        val handler = TaskHandler(23)
        val schedulerContext = component.contextProvider
        val scheduler = SchedulerFactory(schedulerContext, storeProvider, handler)
        val executorProvider = component.executorProvider
        val registryProvider = component.registryProvider
        val uploader = Assembly(executorProvider, registryProvider, scheduler, storeProvider, storeProvider)
        val firstClock = TimeSources.primary
        val secondClock = TimeSources.secondary
        val config = ServiceConfig().apply {
            this.contextSource = schedulerContext
            registrySource = registryProvider
            storeSource = storeProvider
            schedulerSource = scheduler
            executorSource = executorProvider
            eventSource = storeProvider
            primaryClock = firstClock
            secondaryClock = secondClock
            guardSource = storeProvider
        }
        val initializer = SchedulerFactory(executorProvider, storeProvider, scheduler, storeProvider)
        // The runtime provider sits on top of everything built above and is memoized like the
        // store and registry.
        component.runtimeProvider = DoubleCheck.provider(Assembly(uploader, config, initializer))
        return component
    }

    companion object {
        /**
         * Static counterpart of clearCredential for retrieval: the provider is resolved from the
         * activity rather than the stored context, the activity is also passed to onGetCredential,
         * and whatever the callback resumes with is returned.
         */
        @JvmStatic
        suspend fun getCredential(activity: SignUpAct, request: GetCredentialRequest): Any? {
            return suspendCancellableCoroutine<Any?> { continuation ->
                val cancellationSignal = CancellationSignal()
                continuation.invokeOnCancellation {
                    cancellationSignal.cancel()
                }
                val outcomeReceiver = GetCredentialCallback(continuation)
                val executor = CallbackExecutor()

                val controller = ProviderFactory.getBestProvider(ProviderFactory(activity, 1))

                if (controller == null) {
                    val exception = GetCredentialProviderConfigurationException(
                        "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"
                    )
                    outcomeReceiver.onError(exception)
                } else {
                    controller.onGetCredential(
                        activity,
                        request,
                        cancellationSignal,
                        executor,
                        outcomeReceiver
                    )
                }
            }
        }
    }


    /**
     * Thin wrapper that swaps the argument order of PackageManager.getPackageInfo; throws
     * NameNotFoundException for an unknown package and needs context set.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo2(flags: Int, pack: String): PackageInfo {
        return context!!.packageManager.getPackageInfo(pack, flags)
    }

    /**
     * Same wrapper for getApplicationInfo, with the same flags-first order and exception.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getApplicationInfo2(flags: Int, pack: String): ApplicationInfo {
        return context!!.packageManager.getApplicationInfo(pack, flags)
    }
}
