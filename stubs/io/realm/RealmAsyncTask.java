// Stand-in for io.realm.RealmAsyncTask.
package io.realm;

public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
