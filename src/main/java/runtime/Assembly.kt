package runtime

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Provider

/**
 * A provider that builds its product from its parts: each part that is itself a provider is asked for its
 * instance, the others are taken as they are. Wrapped in DoubleCheck, every product is built once and shared.
 */
open class Assembly(private vararg val parts: Any?) : Provider<List<Any?>> {
    override fun get(): List<Any?> = parts.map { if (it is Provider<*>) it.get() else it }
}

/** The runtime's background executor: one daemon worker thread. */
enum class ExecutorSource : Provider<Executor> {
    INSTANCE;

    override fun get(): Executor = Executors.newSingleThreadExecutor { Thread(it, "TransportRuntime").apply { isDaemon = true } }
}

/** The wired runtime: a provider for each of its parts (AppInitializer.buildComponent). */
class RuntimeComponent {
    lateinit var executorProvider: Provider<Executor>
    lateinit var contextProvider: Provider<Context>
    lateinit var registryProvider: Provider<*>
    lateinit var schemaProvider: Provider<*>
    lateinit var storeProvider: Provider<*>
    lateinit var runtimeProvider: Provider<*>
}
