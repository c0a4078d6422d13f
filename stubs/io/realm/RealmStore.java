// Stand-in for the storage engine under Realm Java: one in-process object store shared by every Realm instance.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/** Rows are the stored model instances themselves, kept per class in insertion order. */
final class RealmStore {
    static final ReentrantLock lock = new ReentrantLock();
    static final List<RealmResults.Listener> listeners = new CopyOnWriteArrayList<>();
    static volatile long version;
    private static final Map<Class<?>, ArrayList<Object>> tables = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<>();
    private static Map<Class<?>, ArrayList<Object>> rollback;

    private RealmStore() {}

    static void begin() {
        if (lock.isHeldByCurrentThread()) throw new IllegalStateException("The Realm is already in a write transaction.");
        lock.lock();
        rollback = new HashMap<>();
        for (Map.Entry<Class<?>, ArrayList<Object>> e : tables.entrySet()) rollback.put(e.getKey(), new ArrayList<>(e.getValue()));
        version++;
    }

    /** Commits, or on cancel puts back the rows as they were at begin (field values set meanwhile stay). */
    static void end(boolean commit) {
        checkInTransaction();
        if (!commit) {
            tables.clear();
            tables.putAll(rollback);
        }
        rollback = null;
        version++;
        lock.unlock();
        if (commit) for (RealmResults.Listener l : listeners) l.post();
    }

    static void clear() {
        lock.lock();
        try {
            tables.clear();
            listeners.clear();
            version++;
        } finally {
            lock.unlock();
        }
    }

    static void checkInTransaction() {
        // Only put and remove call this. A field set directly on a stored row outside a
        // transaction goes through unchecked and leaves version unchanged, whereas Realm's managed
        // objects throw this IllegalStateException.
        if (!lock.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    static List<Object> rows(Class<?> clazz) {
        lock.lock();
        try {
            ArrayList<Object> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table);
        } finally {
            lock.unlock();
        }
    }

    /** Stores a copy of object (or, with update, copies its fields onto the row of the same primary key) and returns the stored row. */
    @SuppressWarnings("unchecked")
    static <E> E put(E object, boolean update) {
        checkInTransaction();
        ArrayList<Object> table = tables.computeIfAbsent(object.getClass(), k -> new ArrayList<>());
        for (Object row : table) if (row == object) return object;
        Field pk = primaryKey(object.getClass());
        if (update && pk == null) throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        if (pk != null) {
            Object key = get(pk, object);
            for (Object row : table) {
                if (!Objects.equals(get(pk, row), key)) continue;
                if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key);
                copyFields(object, row);
                version++;
                return (E) row;
            }
        }
        // The copy is shallow: referenced objects and lists are shared with the argument and not
        // stored as rows of their own, whereas Realm also copies linked objects into the Realm.
        E row = copy(object);
        table.add(row);
        version++;
        return row;
    }

    static void remove(Class<?> clazz, Collection<?> rows) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(rows);
        ArrayList<Object> table = tables.get(clazz);
        if (table != null) table.removeIf(gone::contains);
        version++;
    }

    /** Persisted fields by Java name, up the class hierarchy: not static, transient, synthetic or @Ignore. */
    static Map<String, Field> fields(Class<?> clazz) {
        return fieldCache.computeIfAbsent(clazz, k -> {
            Map<String, Field> map = new LinkedHashMap<>();
            for (Class<?> c = k; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    map.putIfAbsent(f.getName(), f);
                }
            }
            return map;
        });
    }

    static Field field(Class<?> clazz, String name) {
        Field f = fields(clazz).get(name);
        if (f == null) throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
        return f;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz).values()) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A detached copy, field by field, made through the class's no-arg constructor. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        try {
            Constructor<?> ctor = object.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            E copy = (E) ctor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass() + ": it needs a no-arg constructor", e);
        }
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass()).values()) f.set(to, f.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
