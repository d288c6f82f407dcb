// Stand-in for Realm (io.realm): see Realm.java.
package io.realm;

import java.util.Comparator;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private Comparator<E> order = (a, b) -> 0;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = Comparator.comparing(e -> (Comparable) Realm.read(e, fieldName), Comparator.<Comparable>nullsFirst(
                sortOrder == Sort.DESCENDING ? Comparator.reverseOrder() : Comparator.naturalOrder()));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, order);
    }
}
