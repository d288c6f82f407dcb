// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.util.*;

public class Realm {
    static final Realm INSTANCE = new Realm();
    static final List<Object> STORE = new ArrayList<>(); // guarded by INSTANCE
    private Set<Class<?>> written;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        if (Thread.holdsLock(this)) {
            throw new IllegalStateException("Nested transaction");
        }
        Set<Class<?>> classes;
        synchronized (this) {
            classes = written = new HashSet<>();
            transaction.execute(this);
        }
        // Listeners run right away on the committing thread, while Realm delivers them later on
        // each listener's looper thread.
        RealmResults.WATCHED.stream().filter(entry -> classes.contains(entry.getKey().clazz))
                .forEach(entry -> entry.getValue().run());
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        write(object.getClass());
        int index = STORE.stream().map(Realm::key).toList().indexOf(key(object));
        if (index < 0) {
            STORE.add(object);
        } else {
            STORE.set(index, object);
        }
        return object;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        objects.forEach(this::copyToRealmOrUpdate);
        return copyFromRealm(objects);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        write(clazz);
        STORE.removeIf(object -> object.getClass() == clazz);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copy = new ArrayList<>();
        objects.forEach(copy::add);
        return copy;
    }

    private void write(Class<?> clazz) {
        if (!Thread.holdsLock(this)) {
            throw new IllegalStateException("Not in a transaction");
        }
        written.add(clazz);
    }

    private static List<Object> key(Object object) {
        return Arrays.asList(object.getClass(), read(object, null));
    }

    // Value of the named field (maybe inherited), or of the @PrimaryKey if null.
    static Object read(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (var f : c.getDeclaredFields()) {
                if (name == null ? f.isAnnotationPresent(PrimaryKey.class) : f.getName().equals(name)) {
                    try {
                        f.setAccessible(true);
                        return f.get(object);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return new Object(); // equals nothing
    }
}
