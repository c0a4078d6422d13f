// Stand-in for io.realm.Realm (Realm Java 10): every instance reads and writes the one in-process RealmStore.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data lives for the process. Async transactions run later on the caller's Looper (at once on a
 * thread without one); their callbacks and change listeners are posted to the same Looper.
 */
public class Realm implements Closeable {
    private boolean closed;

    Realm() {}

    public static void init(Context context) {}

    /** The store starts empty in each process, so schema version and migration are never used. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {}

    public static Realm getDefaultInstance() {
        // Each call gives a new instance and needs no prior init. Realm instead throws
        // IllegalStateException when Realm.init was not called, and it counts references to one
        // instance per thread.
        return new Realm();
    }

    /** Empties the store and drops every change listener (the reset hook for tests). */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        RealmStore.clear();
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Also drops the change listeners of results made by this instance. */
    @Override
    public void close() {
        closed = true;
        RealmStore.listeners.removeIf(l -> l.results.realm == this);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        // Nothing checks that this instance is still open or is used on the thread that opened it.
        // Realm enforces both with IllegalStateException.
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        RealmStore.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            RealmStore.end(false);
            throw e;
        }
        RealmStore.end(true);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        return executeTransactionAsync(transaction, null, onError);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Looper looper = Looper.myLooper();
        Handler handler = looper == null ? null : new Handler(looper);
        AtomicBoolean cancelled = new AtomicBoolean();
        Runnable run = () -> {
            Throwable error = null;
            Realm realm = new Realm();
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                error = e;
            } finally {
                realm.close();
            }
            Throwable failure = error;
            Runnable callback = () -> {
                if (cancelled.get()) return;
                if (failure == null) {
                    if (onSuccess != null) onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(failure);
                } else {
                    throw new RuntimeException("Async transaction failed", failure);
                }
            };
            if (handler == null) callback.run();
            else handler.post(callback);
        };
        if (handler == null) run.run();
        else handler.post(run);
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
                cancelled.set(true);
                if (handler != null) handler.removeCallbacks(run);
            }

            @Override
            public boolean isCancelled() {
                return cancelled.get();
            }
        };
    }

    /** Stores a copy of the object and returns the stored (managed) one. */
    public <E extends RealmModel> E copyToRealm(E object) {
        return RealmStore.put(object, false);
    }

    /** Like copyToRealm, but a row with the same @PrimaryKey gets the object's field values. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return RealmStore.put(object, true);
    }

    public void insert(RealmModel object) {
        RealmStore.put(object, false);
    }

    public void insertOrUpdate(RealmModel object) {
        RealmStore.put(object, true);
    }

    /** Detached copies: later changes to them do not reach the store. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        // The copies are shallow: a field holding another model object or a list still points at
        // the stored one. Realm's copyFromRealm copies referenced objects as well.
        for (E object : realmObjects) copies.add(RealmStore.copy(object));
        return copies;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
