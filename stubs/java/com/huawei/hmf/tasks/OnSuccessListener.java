package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's task success callback (the HMF tasks library is not part of this code):
 * called with the result of a successful task.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
