// Stand-in for Realm (io.realm), which can't run on a JVM: an in-memory store with only the members this app calls.
package io.realm;

import java.util.ArrayList;

/** Plain list used for to-many fields of model classes. */
public class RealmList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    public RealmList() {
        super();
    }

    @SafeVarargs
    public RealmList(E... items) {
        super(items.length);
        for (E item : items) {
            add(item);
        }
    }
}
