// Stand-in for the Play services pending result: the result is already there, callbacks run at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }

    /**
     * Returns at once; the real await blocks and is not allowed on the main thread.
     */
    public R await() {
        return result;
    }
}
