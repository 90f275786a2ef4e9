package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * The COPPA. Support for the flow of age restriction.
 */
public abstract class MRGSCOPPA {

    protected static final String TAG = "MRGSCOPPA";

    private static MRGSCOPPA instance;

    /**
     * Lazily creates the single CoppaIml using double-checked locking; the local copy avoids a
     * second read of the static field on the fast path.
     */
    public static MRGSCOPPA getInstance() {
        MRGSCOPPA instance = MRGSCOPPA.instance;
        if (instance == null) {
            synchronized (MRGSCOPPA.class) {
                // Re-read inside the lock so two threads racing past the first null check still
                // end up sharing one instance.
                instance = MRGSCOPPA.instance;
                if (instance == null) {
                    instance = new CoppaIml();
                    // Published only after construction, but the field is not volatile, so another
                    // thread's unlocked read is not guaranteed to see a fully built object.
                    MRGSCOPPA.instance = instance;
                }
            }
        }
        return instance;
    }

    // region Setup
    /**
     * Sets the id and secret keys for all requests for the server.
     *
     * @param appId     the id of the application
     * @param appSecret the secret key for all requests
     */
    // rus: Метод задаёт id приложения и token для всех запросов к серверу.
    @SuppressWarnings("SameParameterValue")
    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);
    // endregion

    /**
     * Set the COPPA result listener.
     *
     * @param listener the listener for a COPPA result
     */
    public abstract void setOnShowResultListener(@Nullable OnShowResultListener listener);

    // region Show Coppa flow

    /**
     * Show the COPPA flow only if at least one of the following conditions is met:
     * <ul>
     *     <li>Users were under COPPA restrictions</li>
     *     <li>The published agreements have been updated and the user has not compiled with the
     *     updated data yet</li>
     *     <li>There are new pending requests for a new e-mail</li>
     * </ul>
     * The method does not require any listeners, because it has a universal methods
     * for handling the COPPA result and the error.
     *
     * @param activity the current activity
     */
    // rus: Для обработки результата можно задать общий слушатель {@link MRGSCOPPA#setOnShowResultListener}, либо работать с ним локально, для этого вызовите
    // rus: перегруженный метод {@link MRGSCOPPA#showCoppaFlowIfNeed(Activity, OnShowResultCallback)}.
    @SuppressWarnings("unused")
    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity);

    /**
     * It does the same thing as {@link MRGSCOPPA#showCoppaFlowIfNeed(Activity)}, but immediately
     * sets the callback that will be called upon completion of the flow.
     *
     * @param activity the current activity
     * @param callback the listener for a COPPA result
     */
    // rus: То же, что и {@code showCoppaFlowIfNeed(Activity)} только позволяет сразу
    // rus: установить колбэк, который срабатывает при завершении работы.
    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity,
                                             @Nullable OnShowResultCallback callback);

    /**
     * A listener for the flow result.
     */
    // rus: Слушатель на результат работы функции.
    public interface OnShowResultCallback {

        /**
         * It happens after the dialog closes or if the flow was not shown.
         *
         * @param result the result of the COPPA flow
         * @param error  the possible COPPA flow error
         */
        // rus: Результат показа шторки.
        void onShowResult(@NonNull MRGSCOPPAShowResult result, @Nullable MRGSError error);

    }
    // endregion

    /**
     * @return a set of parameters for displaying the COPPA flow
     */
    // rus: Возвращает набор параметров для отображения COPPA шторки.
    public abstract MRGSCOPPAParameters getParameters();

    /**
     * A listener for the flow result from a global handler.
     */
    // rus: Слушатель на результат работы функции.
    @SuppressWarnings("unused")
    public interface OnShowResultListener {

        /**
         * It happens after the dialog closes or if the flow was not shown.
         *
         * @param result the result of the COPPA flow
         */
        void onShowFinished(@NonNull MRGSCOPPAShowResult result);

        /**
         * It happens when the error appears while executing.
         *
         * @param error the COPPA flow error
         */
        void onShowFailed(@NonNull MRGSError error);

    }

}
