/*
 * Stand-in for Google Play services (part of the phone, missing under Robolectric): only the
 * members that the app calls, answering from Android's own LocationManager. See README.md.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** A result that arrives later; listeners run on the main thread. */
public class Task<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /**
     * Before completion this returns null, where Play services throws IllegalStateException. Other
     * failures are wrapped in IllegalStateException here, not in RuntimeExecutionException as in
     * Play services.
     */
    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    private synchronized Task<T> whenComplete(Runnable runnable) {
        if (complete) handler.post(runnable);
        else waiting.add(runnable);
        return this;
    }

    public synchronized void setResult(T value) {
        result = value;
        finish();
    }

    public synchronized void setException(Exception e) {
        exception = e;
        finish();
    }

    private void finish() {
        complete = true;
        for (Runnable r : waiting) handler.post(r);
        waiting.clear();
    }
}
