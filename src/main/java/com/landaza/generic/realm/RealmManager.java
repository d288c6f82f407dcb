/*
 * Static helpers over Realm's default instance, which stores the user's profile and orders. Both
 * queries return live RealmResults, and each of the three writes runs inside executeTransaction.
 * clearUserData deletes the profile and the orders in one transaction, so a reader never sees one
 * of them removed without the other.
 */
package com.landaza.generic.realm;

import com.landaza.generic.model.Order;
import com.landaza.generic.model.User;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

/**
 * Reads and writes the user's stored data (profile and orders) in the shared Realm.
 */
public class RealmManager {

    public static Realm getRealmSharedInstance() {
        // Every method here goes through this call, so all reads and writes use the same default
        // Realm configuration.
        return Realm.getDefaultInstance();
    }

    /** Live results, newest order first. */
    public static RealmResults<Order> getOrders() {
        // Sorted on the "timestamp" field, newest first. The results are live, so later saves show
        // up in them.
        return getRealmSharedInstance().where(Order.class).sort("timestamp", Sort.DESCENDING).findAll();
    }

    public static RealmResults<User> getUser() {
        return getRealmSharedInstance().where(User.class).findAll();
    }

    public static void saveUser(final User user) {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // User declares id as its primary key, so saving the same id again updates the
                // stored profile rather than duplicating it.
                realm.copyToRealmOrUpdate(user);
            }
        });
    }

    public static void saveOrders(final List<Order> orders) {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // All orders in the list are written in a single transaction, so a failure part
                // way through leaves none of them committed.
                realm.copyToRealmOrUpdate(orders);
            }
        });
    }

    public static void clearUserData() {
        getRealmSharedInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(User.class);
                realm.delete(Order.class);
            }
        });
    }
}
