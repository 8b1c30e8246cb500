package com.alretix.core.model.realm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;

import io.realm.DynamicRealm;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.annotations.Ignore;
import io.realm.annotations.RealmModule;

/**
 * Brings a database of any older schema version up to the model classes of AlreTixModule: each
 * missing class is created and each missing stored field is added, so the schema version only has
 * to be raised. Classes are created first, so a list field can point at any of them.
 */
public class AutoMigration implements RealmMigration {

    /**
     * Names the element class of a RealmList field, for lists whose element type is not taken from
     * the field's generic type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface MigratedList {
        Class<?> listType();
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        Class<?>[] models = AlreTixModule.class.getAnnotation(RealmModule.class).classes();

        for (Class<?> model : models) {
            if (!schema.contains(model.getSimpleName())) {
                schema.create(model.getSimpleName());
            }
        }

        for (Class<?> model : models) {
            RealmObjectSchema objectSchema = schema.get(model.getSimpleName());
            for (Field field : model.getDeclaredFields()) {
                // Static and @Ignore fields are not stored.
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Ignore.class)
                        || objectSchema.hasField(field.getName())) {
                    continue;
                }
                if (RealmList.class.isAssignableFrom(field.getType())) {
                    objectSchema.addRealmListField(field.getName(), schema.get(listType(field).getSimpleName()));
                } else {
                    objectSchema.addField(field.getName(), field.getType());
                }
            }
        }
    }

    private static Class<?> listType(Field field) {
        MigratedList migratedList = field.getAnnotation(MigratedList.class);
        if (migratedList != null) {
            return migratedList.listType();
        }
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }
}
