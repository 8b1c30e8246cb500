// Stand-in for io.realm.RealmObject (Realm Java): base of the stored models.
package io.realm;

public abstract class RealmObject {

    public RealmObject() {
    }

    public final void deleteFromRealm() {
        Realm.deleteObject(this);
    }
}
