/* Stand-in for Google Play services' Tasks (not served by any registry): makes tasks that are already
 * complete, with a result (forResult) or a failure (forException). */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompleteTask<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        if (exception == null) throw new IllegalArgumentException("exception is null");
        return new CompleteTask<TResult>(null, exception);
    }

    private static final class CompleteTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompleteTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            // The listener runs at once on the calling thread here, unlike Play services, which
            // posts it to the main thread.
            if (listener != null) listener.onComplete(this);
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            if (exception != null) throw new IllegalStateException("Task failed", exception);
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
