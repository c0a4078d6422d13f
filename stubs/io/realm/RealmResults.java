// Stand-in for io.realm.RealmResults: a live list that runs its query again whenever the store has changed.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions;
    private final Field[] sortFields;
    private final Sort[] sortOrders;
    private List<E> rows;
    private long seenVersion;

    RealmResults(Realm realm, Class<E> clazz, List<Predicate<Object>> conditions, Field[] sortFields, Sort[] sortOrders) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    /** Evaluated again after any store change, and on every read inside this thread's transaction. */
    List<E> rows() {
        if (rows == null || seenVersion != RealmStore.version || RealmStore.lock.isHeldByCurrentThread()) {
            long version = RealmStore.version;
            List<E> list = new ArrayList<>();
            for (Object row : RealmStore.rows(clazz)) {
                boolean match = true;
                for (Predicate<Object> c : conditions) match = match && c.test(row);
                if (match) list.add(clazz.cast(row));
            }
            Comparator<E> order = null;
            for (int i = 0; i < sortFields.length; i++) {
                Field f = sortFields[i];
                Comparator<E> c = (a, b) -> compare(RealmStore.get(f, a), RealmStore.get(f, b));
                if (sortOrders[i] == Sort.DESCENDING) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            if (order != null) list.sort(order);
            rows = list;
            seenVersion = version;
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return ((Comparable<Object>) a).compareTo(b);
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates a snapshot, as Realm's iterators do, so rows changed in the loop are all still visited. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    private RealmResults<E> sort(String[] fieldNames, Sort[] orders) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) fields[i] = RealmStore.field(clazz, fieldNames[i]);
        return new RealmResults<>(realm, clazz, conditions, fields, orders);
    }

    public boolean deleteAllFromRealm() {
        List<E> current = new ArrayList<>(rows());
        RealmStore.remove(clazz, current);
        return !current.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is stored, and so is one added on a thread without a Looper; the latter
        // then runs on the committing thread at once. Realm throws IllegalArgumentException and
        // IllegalStateException for these, and also for removing a null listener, which is a
        // silent no-op here.
        RealmStore.listeners.add(new Listener(this, listener, false));
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        RealmStore.listeners.add(new Listener(this, listener, true));
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        RealmStore.listeners.removeIf(l -> l.results == this && !l.ordered && l.listener.equals(listener));
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        RealmStore.listeners.removeIf(l -> l.results == this && l.ordered && l.listener.equals(listener));
    }

    /** One listener on one results, told after each commit on the Looper it was added on. */
    static final class Listener implements Runnable {
        final RealmResults<?> results;
        final Object listener;
        private final boolean ordered;
        private final Handler handler;
        private List<Object> last;

        Listener(RealmResults<?> results, Object listener, boolean ordered) {
            this.results = results;
            this.listener = listener;
            this.ordered = ordered;
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
            this.last = new ArrayList<>(results.rows());
        }

        void post() {
            if (handler == null) run();
            else handler.post(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // This runs after every commit, even one that left this result's rows unchanged; Realm
            // does not notify for such an empty change set.
            if (!RealmStore.listeners.contains(this)) return;
            List<Object> now = new ArrayList<>(results.rows());
            OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(last, now);
            last = now;
            if (ordered) {
                ((OrderedRealmCollectionChangeListener<Object>) listener).onChange(results, changeSet);
            } else {
                ((RealmChangeListener<Object>) listener).onChange(results);
            }
        }
    }
}
