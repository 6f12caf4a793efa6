// Stand-ins for kotlinx.coroutines internals (internal in 1.10.2, or gone with the old channels) that
// the fragments ClosedChannel, ContinuationResumer, HandledThrowable, MainDispatcherLoader and Supervisor use.
package unnamed

import java.util.ServiceLoader
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.internal.MainDispatcherFactory

internal val ASSERTIONS_ENABLED = Symbol::class.java.desiredAssertionStatus()

internal val Any.hexAddress: String get() = Integer.toHexString(System.identityHashCode(this))

internal val Any.classSimpleName: String get() = this::class.java.simpleName

internal fun systemProp(propertyName: String, defaultValue: Boolean): Boolean =
    System.getProperty(propertyName)?.toBoolean() ?: defaultValue

/** A unique marker value, printed as <name>. */
internal class Symbol(val symbol: String) {
    override fun toString() = "<$symbol>"
}

internal val RESUME_TOKEN = Symbol("RESUME_TOKEN")

/** The old channels' list node; only its PrepareOp type is named. */
internal open class LockFreeLinkedListNode {
    class PrepareOp
}

/** A waiting sender of the old channels. */
internal abstract class Send {
    abstract val pollResult: Any?
    abstract fun tryResumeSend(otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol?
    abstract fun completeResumeSend()
    abstract fun resumeSendClosed(closed: ClosedChannel<*>)
}

/** A waiting receiver (or the closed token) of the old channels. */
internal interface ReceiveOrClosed<in E> {
    val offerResult: Any
    fun tryResumeReceive(element: E, otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol?
    fun completeResumeReceive(element: E)
}

// ChildJob, ChildHandle and ParentJob are internal API, deprecated at level ERROR in 1.10.2; JobNode is internal.
interface ParentJob

interface ChildJob {
    fun parentCancelled(parentJob: ParentJob)
}

interface ChildHandle {
    fun childCancelled(cause: Throwable): Boolean
}

/** The job as its nodes see it. */
interface JobSupport : ParentJob {
    fun childCancelled(cause: Throwable): Boolean
}

/** A completion handler node installed in a job. */
abstract class JobNode {
    lateinit var job: JobSupport
    abstract fun invoke(cause: Throwable?)
}

/** Loads the Main dispatcher factories through ServiceLoader. */
internal object FastServiceLoader {
    /**
     * Always goes through ServiceLoader; kotlinx's loader first tries the known Android factory
     * classes directly.
     */
    fun loadMainDispatcherFactory(): List<MainDispatcherFactory> =
        ServiceLoader.load(MainDispatcherFactory::class.java, MainDispatcherFactory::class.java.classLoader).toList()
}

/** A Main dispatcher that fails when used, for when no Main dispatcher module is present. */
internal fun createMissingDispatcher(cause: Throwable? = null): MainCoroutineDispatcher = object : MainCoroutineDispatcher() {
    override val immediate: MainCoroutineDispatcher get() = this
    // Only dispatch throws; kotlinx's missing dispatcher also throws from isDispatchNeeded.
    override fun dispatch(context: CoroutineContext, block: Runnable): Nothing =
        throw IllegalStateException("Module with the Main dispatcher is missing", cause)
}

/** The supervisor job: kotlinx's public one under the implementation's name. */
internal fun SupervisorJobImpl(parent: Job?): CompletableJob = kotlinx.coroutines.SupervisorJob(parent)
