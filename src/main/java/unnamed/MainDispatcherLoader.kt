/*
 * Picks the main-thread coroutine dispatcher once, when the object is initialized. Factories come
 * from FastServiceLoader or the JDK ServiceLoader, and the one with the highest loadPriority
 * builds the dispatcher. When none is found or anything throws, createMissingDispatcher is used
 * instead, receiving the exception if there was one.
 */
package unnamed

import java.util.ServiceLoader
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory
import kotlinx.coroutines.internal.tryCreateDispatcher

internal object MainDispatcherLoader {
    /**
     * The property, defaulting to true, chooses which of the two loading paths runs.
     */
    private val FAST_SERVICE_LOADER_ENABLED = systemProp("kotlinx.coroutines.fast.service.loader", true)

    @JvmField
    val dispatcher: MainCoroutineDispatcher = loadMainDispatcher()

    private fun loadMainDispatcher(): MainCoroutineDispatcher {
        return try {
            val factories = if (FAST_SERVICE_LOADER_ENABLED) {
                FastServiceLoader.loadMainDispatcherFactory()
            } else {
                ServiceLoader.load(
                    MainDispatcherFactory::class.java,
                    MainDispatcherFactory::class.java.classLoader
                ).iterator().asSequence().toList()
            }
            // An empty factory list makes maxByOrNull return null, which falls through to
            // createMissingDispatcher. The chosen factory receives the full list.
            factories.maxByOrNull { it.loadPriority }?.tryCreateDispatcher(factories)
                ?: createMissingDispatcher()
        } catch (e: Throwable) {
            createMissingDispatcher(e)
        }
    }
}
