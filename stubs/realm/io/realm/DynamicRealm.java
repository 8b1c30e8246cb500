// Stand-in for io.realm.DynamicRealm (Realm Java): the schema a RealmMigration works on.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
