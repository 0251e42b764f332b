/*
 * Stand-in for the Realm database (io.realm). Realm needs its Android native library, which
 * cannot load here: this is an in-memory store with only the members the app calls. init()
 * starts an empty store (the app calls it once at start); writes need a transaction, as in Realm.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Every stored object, by model class. */
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private boolean closed;
    private boolean inTransaction;

    /**
     * Clears the in-memory store, so nothing survives a restart, whereas Realm.init only prepares
     * the on-disk database.
     */
    public static void init(Context context) {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public static Realm getDefaultInstance() {
        // A new instance on each call, where Realm hands out a reference-counted instance cached
        // per thread.
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    public void cancelTransaction() {
        // Keeps the changes made so far, unlike Realm, which discards them.
        commitTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when the transaction throws, where Realm cancels it and rethrows.
            commitTransaction();
        }
    }

    /** Stores the object; one with the same primary key is replaced. */
    public void insertOrUpdate(RealmObject object) {
        checkWrite();
        Field key = primaryKey(object.getClass());
        synchronized (STORE) {
            List<RealmObject> list = STORE.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            if (key != null) {
                Object value = read(object, key);
                for (Iterator<RealmObject> it = list.iterator(); it.hasNext(); ) {
                    if (Objects.equals(read(it.next(), key), value)) {
                        it.remove();
                    }
                }
            }
            // The caller's object itself is stored, so later edits to it show in the store; Realm
            // copies it and leaves the passed object unmanaged.
            list.add(object);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (inTransaction) {
            commitTransaction();
        }
        closed = true;
    }

    <E extends RealmObject> List<E> findAll(Class<E> clazz, String field, Object value) {
        checkOpen();
        List<E> result = new ArrayList<>();
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(clazz);
            if (list == null) {
                return result;
            }
            for (RealmObject object : list) {
                if (field == null || Objects.equals(read(object, field(clazz, field)), value)) {
                    result.add(clazz.cast(object));
                }
            }
        }
        return result;
    }

    void delete(Class<?> clazz, List<?> objects) {
        checkWrite();
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(clazz);
            if (list != null) {
                list.removeIf(o -> objects.stream().anyMatch(d -> d == o));
            }
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkWrite() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
