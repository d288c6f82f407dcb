// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

/** Called after a transaction wrote the class of the watched results. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
