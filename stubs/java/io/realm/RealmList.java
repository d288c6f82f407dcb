// Stand-in for Realm (io.realm): see Realm.java.
package io.realm;

import java.util.*;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... items) {
        super(Arrays.asList(items));
    }
}
