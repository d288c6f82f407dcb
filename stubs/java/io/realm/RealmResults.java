// Stand-in for Realm (io.realm): see Realm.java.
package io.realm;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    static final List<Map.Entry<RealmResults<?>, Runnable>> WATCHED = new CopyOnWriteArrayList<>();
    final Class<E> clazz;
    private final Comparator<E> order;

    RealmResults(Class<E> clazz, Comparator<E> order) {
        this.clazz = clazz;
        this.order = order;
    }

    public E get(int index) {
        return current().get(index);
    }

    public int size() {
        return current().size();
    }

    public Iterator<E> iterator() {
        return current().iterator();
    }

    private List<E> current() {
        synchronized (Realm.INSTANCE) {
            return Realm.STORE.stream().filter(item -> item.getClass() == clazz).map(clazz::cast)
                    .sorted(order).toList();
        }
    }

    public E first() {
        return get(0);
    }

    /**
     * Unlike Realm, which refuses listeners off a looper thread, any thread may add one here.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        WATCHED.add(Map.entry(this, () -> listener.onChange(this)));
    }

    public void removeAllChangeListeners() {
        WATCHED.removeIf(entry -> entry.getKey() == this);
    }
}
