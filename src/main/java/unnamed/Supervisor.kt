/*
 * Builds a CompletableJob backed by SupervisorJobImpl, under an optional parent.
 */
package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

public fun SupervisorJob(parent: Job? = null): CompletableJob = SupervisorJobImpl(parent)
