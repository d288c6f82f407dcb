// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

/** Base class of stored model classes. */
public abstract class RealmObject {
}
