// Stand-in for io.realm.OrderedRealmCollectionChangeListener.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
