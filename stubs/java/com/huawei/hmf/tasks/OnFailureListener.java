package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's task failure callback (the HMF tasks library is not part of this code):
 * called with the exception of a failed task.
 */
public interface OnFailureListener {

    void onFailure(Exception e);
}
