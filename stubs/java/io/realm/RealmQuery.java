// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

/** Query over one stored class; only sorting is supported. */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, sortField, sortOrder);
    }
}
