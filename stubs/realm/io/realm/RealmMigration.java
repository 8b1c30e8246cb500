// Stand-in for io.realm.RealmMigration (Realm Java). The in-memory store has no older file, so no migration runs.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
