// Stand-in for Realm (io.realm): see Realm.java.
package io.realm;

public abstract class RealmObject {
}
