/*
 * Sends work either to the Android main looper through a lazily created Handler, or to one shared
 * cached thread pool. The two are linked in invokeInBackground with a callback, which runs a
 * Callable on the pool and posts its wrapped result back to the main thread. Both executor and
 * handler are static, so every caller in the process shares them.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on the main (UI) thread or on the SDK's shared background executor.
 */
public final class MRGSThreadUtil {
    private static final AtomicInteger threadCount = new AtomicInteger();
    /**
     * The cached pool reuses idle threads and creates new ones without limit. The threads are
     * daemons so they never keep the process alive, and they are numbered through threadCount.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MRGSThread-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * The handler is volatile so that, once one thread has created it, other threads see the same
     * instance.
     */
    private static volatile Handler mainHandler;

    private MRGSThreadUtil() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            // On the main thread the task runs inline and finishes before this call returns;
            // elsewhere it is queued and runs later.
            task.run();
        } else {
            invokeInUiThread(task);
        }
    }

    /**
     * Always posts the task to the main thread, even when called from it.
     */
    public static void invokeInUiThread(Runnable task) {
        Handler handler = mainHandler;
        if (handler == null) {
            // The handler is created on first use; it is bound to the main looper, so it can be
            // built from any thread.
            handler = new Handler(Looper.getMainLooper());
            mainHandler = handler;
        }
        handler.post(task);
    }

    public static void invokeInBackground(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task in the background and hands its result to the callback on the main thread. A
     * null result or a thrown exception arrives as an empty Optional.
     */
    public static <T> void invokeInBackground(Callable<T> task, Consumer<Optional<T>> callback) {
        executor.execute(() -> {
            Optional<T> result;
            try {
                // A task returning null and a task throwing look the same to the callback: both
                // deliver an empty Optional.
                result = Optional.ofNullable(task.call());
            } catch (Exception e) {
                MRGSLog.vp("MRGSThreadUtil background task gave no result: " + e);
                result = Optional.empty();
            }
            final Optional<T> delivered = result;
            // The callback is always queued on the main thread, even when the background work
            // finished instantly.
            invokeInUiThread(() -> callback.accept(delivered));
        });
    }

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early and stays set on the
     * thread.
     */
    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code higher up the stack can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
