// Stand-in for Realm (io.realm): see Realm.java.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
