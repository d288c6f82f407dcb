// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Predicate;

/** One shared in-memory store; all static state is guarded by LOCK. */
public class Realm {
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    // Results that have listeners, by identity.
    private static final Set<RealmResults<?>> WATCHED =
            Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
    private static final Realm INSTANCE = new Realm();

    // Classes written by this thread's current transaction; null outside one.
    private final ThreadLocal<Set<Class<?>>> written = new ThreadLocal<>();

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

    /** Runs the transaction, then notifies the watched results of each written class. */
    public void executeTransaction(Transaction transaction) {
        if (written.get() != null) {
            throw new IllegalStateException("Already in a transaction");
        }
        Set<Class<?>> classes = new HashSet<>();
        written.set(classes);
        try {
            transaction.execute(this);
        } finally {
            written.remove();
        }
        List<RealmResults<?>> toNotify = new ArrayList<>();
        synchronized (LOCK) {
            for (RealmResults<?> results : WATCHED) {
                if (classes.contains(results.clazz)) {
                    toNotify.add(results);
                }
            }
        }
        for (RealmResults<?> results : toNotify) {
            results.notifyListeners(); // outside the lock
        }
    }

    /** Replaces the stored object with the same primary key in place, else appends. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Class<?> clazz = Objects.requireNonNull(object, "object").getClass();
        writing().add(clazz);
        Field key = findField(clazz, f -> f.isAnnotationPresent(PrimaryKey.class));
        synchronized (LOCK) {
            List<Object> list = STORE.computeIfAbsent(clazz, c -> new ArrayList<>());
            for (int i = 0; key != null && i < list.size(); i++) {
                if (Objects.equals(read(key, object), read(key, list.get(i)))) {
                    list.set(i, object);
                    return object;
                }
            }
            list.add(object);
        }
        return object;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        writing().add(clazz);
        synchronized (LOCK) {
            STORE.remove(clazz);
        }
    }

    /** Detached list of the objects at this moment. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copy = new ArrayList<>();
        objects.forEach(copy::add);
        return copy;
    }

    private Set<Class<?>> writing() {
        Set<Class<?>> classes = written.get();
        if (classes == null) {
            throw new IllegalStateException("Writes must happen inside executeTransaction");
        }
        return classes;
    }

    // --- helpers for RealmQuery / RealmResults ---

    @SuppressWarnings("unchecked")
    static <E> List<E> snapshot(Class<E> clazz) {
        synchronized (LOCK) {
            List<Object> list = STORE.get(clazz);
            return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
        }
    }

    static void watch(RealmResults<?> results, boolean on) {
        synchronized (LOCK) {
            if (on) {
                WATCHED.add(results);
            } else {
                WATCHED.remove(results);
            }
        }
    }

    /** First field (class, then superclasses) matching, made accessible; null if none. */
    static Field findField(Class<?> clazz, Predicate<Field> match) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (match.test(f)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
