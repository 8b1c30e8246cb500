// Stand-in for io.realm.RealmResults (Realm Java): the stored objects a query found, in a list.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults() {
    }

    public boolean isLoaded() {
        return true;
    }

    // Deletes every object found; false when there was none.
    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        for (E object : this) {
            Realm.deleteObject(object);
        }
        clear();
        return true;
    }
}
