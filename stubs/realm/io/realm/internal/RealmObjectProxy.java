// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java). No class implements it here: models are stored as they are.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
