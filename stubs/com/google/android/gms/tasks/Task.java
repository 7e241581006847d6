/* Stand-in for Google Play services' Task (not served by any registry): the result of an asynchronous
 * call. The stand-ins hand out tasks that are already complete (see Tasks). */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** Adds the listener; a complete task tells it at once. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException (with the failure as cause) for a failed task. */
    public abstract TResult getResult();

    /** The failure, or null for a successful task. */
    public abstract Exception getException();
}
