/*
 * Declares a source whose values are delivered through suspending collect.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

public interface Flow<out T> {

    suspend fun collect(collector: FlowCollector<T>)
}
