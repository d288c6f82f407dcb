// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live view: every read re-reads the store's current content for the class. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    final Class<E> clazz;
    private final Comparator<E> order; // null: insertion order
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(Class<E> clazz, String sortField, Sort sortOrder) {
        this.clazz = clazz;
        this.order = sortField == null ? null : comparator(clazz, sortField, sortOrder);
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    public E first() {
        List<E> list = current();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results");
        }
        return list.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        Realm.watch(this, true);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        Realm.watch(this, false);
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    private List<E> current() {
        List<E> list = Realm.snapshot(clazz);
        if (order != null) {
            list.sort(order); // stable
        }
        return list;
    }

    // Nulls first in both orders; other values compared as Comparable.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> Comparator<E> comparator(Class<E> clazz, String name, Sort sortOrder) {
        Field field = Realm.findField(clazz, f -> f.getName().equals(name));
        if (field == null) {
            throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getName());
        }
        Comparator<Comparable> values = Comparator.nullsFirst(sortOrder == Sort.DESCENDING
                ? Comparator.<Comparable>reverseOrder() : Comparator.<Comparable>naturalOrder());
        return (a, b) -> values.compare((Comparable) Realm.read(field, a), (Comparable) Realm.read(field, b));
    }
}
