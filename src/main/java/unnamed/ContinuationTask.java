package unnamed;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs the continuation on the executor, then carries the outcome of the task it returns into
 * completionSource.
 */
public final class ContinuationTask<TResult, TContinuationResult> implements SuccessListener<TContinuationResult>, FailureListener, CancelListener, CompletionListener {
    public final Executor executor;
    public final Continuation<TResult, Task<TContinuationResult>> continuation;
    public final TaskImpl<TContinuationResult> completionSource;

    /**
     * Despite the parameter names, onSuccess is the continuation and onFailure the completion
     * source.
     */
    public ContinuationTask(@NonNull Executor executor, @NonNull Continuation<TResult, Task<TContinuationResult>> onSuccess, @NonNull TaskImpl<TContinuationResult> onFailure) {
        this.executor = executor;
        this.continuation = onSuccess;
        this.completionSource = onFailure;
    }

    @Override
    public final void onComplete(@NonNull Task iCompletable) {
        // Handing off to the executor keeps the continuation off the thread that completed the
        // task.
        this.executor.execute(new ContinuationRunnable(this, iCompletable));
    }

    @Override
    public final void onFailure(@NonNull Exception exception) {
        this.completionSource.setException(exception);
    }

    @Override
    public final void onCancel() {
        this.completionSource.setCanceled();
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        this.completionSource.setResult(result);
    }

    /**
     * Static accessors let ContinuationRunnable reach the fields.
     */
    public static Continuation getContinuation(ContinuationTask task) {
        return task.continuation;
    }

    public static TaskImpl getCompletionSource(ContinuationTask task) {
        return task.completionSource;
    }
}
