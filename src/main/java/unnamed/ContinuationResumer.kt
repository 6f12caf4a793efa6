/*
 * Links a child job to this node's job: invoking it signals the parent's cancellation to the
 * child, and child cancellation is forwarded upward.
 */
package unnamed

class ContinuationResumer(@JvmField val childJob: ChildJob) : JobNode(), ChildHandle {
    override fun invoke(cause: Throwable?) {
        childJob.parentCancelled(job)
    }

    override fun childCancelled(cause: Throwable): Boolean {
        return job.childCancelled(cause)
    }
}
