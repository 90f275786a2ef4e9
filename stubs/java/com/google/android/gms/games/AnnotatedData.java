/*
 * Unlike the library class, offers no isStale().
 */
package com.google.android.gms.games;

import androidx.annotation.Nullable;

/**
 * Stand-in for Play Games' AnnotatedData: a loaded result. The stand-in always answers fresh data.
 */
public class AnnotatedData<T> {

    @Nullable
    private final T data;

    AnnotatedData(@Nullable T data) {
        this.data = data;
    }

    /** The data, null when there is none (e.g. the player has no score). */
    @Nullable
    public T get() {
        return data;
    }
}
