package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's task type (the HMF tasks library is not part of this code): a finished
 * task with either a result or an exception, which is all Tasks.await needs here.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
