/*
 * Sets up Realm as the app's default store: init first initializes Realm with the context, then
 * installs a configuration limited to the classes in AlreTixModule, at schema version 11, with an
 * AutoMigration. realmMigration builds a separate step-by-step migration. It walks oldVersion
 * upward and adds classes or fields only when the schema lacks them.
 */
package com.alretix.core.model.realm;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RealmDatabase {

    /**
     * Realm compares this schema version with the one stored in the file to decide whether the
     * migration must run.
     */
    private static RealmConfiguration getRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .modules(new AlreTixModule())
                // Raise the schema version whenever a model's name or structure changes
                .schemaVersion(11L)
                .migration(new AutoMigration())
                .build();
    }

    /**
     * Realm.init has to come before the configuration is built, so these two lines cannot be
     * swapped.
     */
    public static void init(Context context) {
        Realm.init(context);
        Realm.setDefaultConfiguration(getRealmConfiguration());
    }

    /**
     * Returns a migration lambda that upgrades one version per block: each block matches the
     * current oldVersion, applies its changes and increments oldVersion, so a later block runs in
     * the same pass. For example, a file at version 1 goes through blocks 1, 2 and 3.
     */
    private static RealmMigration realmMigration() {
        return (realm, oldVersion, newVersion) -> {
            RealmSchema schema = realm.getSchema();

            // From version 1: add DBPairAddDeleteUser and ChatModel deletedUsers and addedUsers
            if (oldVersion == 1) {
                // Guards against creating a class that already exists.
                if(!schema.contains("DBPairAddDeleteUser")) {
                    schema.create("DBPairAddDeleteUser")
                            .addField("extension", String.class)
                            .addField("date", Long.class);

                    // The two list fields link to the new class, so they are added only when the
                    // class itself was just created.
                    schema.get("ChatModel")
                            .addRealmListField("deletedUsers", schema.get("DBPairAddDeleteUser"))
                            .addRealmListField("addedUsers", schema.get("DBPairAddDeleteUser"));
                }

                // This is a separate check, so a schema that already had the class but no name
                // field still gets the field.
                if (schema.contains("DBPairAddDeleteUser")
                        && !schema.get("DBPairAddDeleteUser").hasField("name")) {

                    schema.get("DBPairAddDeleteUser").addField("name", String.class);
                    // Backfills existing rows so name holds a value instead of being left unset.
                    schema.get("DBPairAddDeleteUser").transform(obj -> obj.setString("name", ""));
                }

                oldVersion++;
            }

            // From version 2: add mediumPhoto and thumbnailPhoto
            if(oldVersion == 2) {
                // If only one of the two photo fields is present, neither is added to that model.
                if(!schema.get("ChatModel").hasField("mediumPhoto")
                        && !schema.get("ChatModel").hasField("thumbnailPhoto")) {
                    schema.get("ChatModel")
                            .addField("mediumPhoto", String.class)
                            .addField("thumbnailPhoto", String.class);
                }
                if(!schema.get("ChatUserModel").hasField("mediumPhoto")
                        && !schema.get("ChatUserModel").hasField("thumbnailPhoto")) {
                    schema.get("ChatUserModel")
                            .addField("mediumPhoto", String.class)
                            .addField("thumbnailPhoto", String.class);
                }

                oldVersion++;
            }

            if (oldVersion == 3) {
                if(!schema.contains("DBCounter")) {
                    // A boxed Integer makes the field nullable in Realm.
                    schema.create("DBCounter").addField("notificationCounter", Integer.class);
                }

                if(!schema.get("ChatModel").hasField("notificationId")) {
                    schema.get("ChatModel").addField("notificationId", Integer.class);
                }
            }
        };
    }
}
