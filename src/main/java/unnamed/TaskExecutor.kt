/*
 * Wraps one cached thread pool shared by every caller; getInstance ignores its context and always
 * returns that single instance, and execute hands each task straight to the pool.
 */
package unnamed

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs the repositories' request building off the caller's thread. */
class TaskExecutor private constructor() : Executor {
    private val executor = Executors.newCachedThreadPool()

    override fun execute(command: Runnable) = executor.execute(command)

    companion object {
        private val instance = TaskExecutor()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
