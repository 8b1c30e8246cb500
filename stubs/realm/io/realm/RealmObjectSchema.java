// Stand-in for io.realm.RealmObjectSchema (Realm Java): the fields of one class; transform runs over its stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * Only the name is recorded, unlike Realm, which adds a column to stored objects.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return put(fieldName, fieldType);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return put(fieldName, objectSchema);
    }

    /**
     * Only fields added here count; Realm also sees the class's existing fields.
     */
    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema transform(Function function) {
        List<Object> objects = new ArrayList<>();
        synchronized (Realm.STORE) {
            for (Map.Entry<Class<?>, List<Object>> table : Realm.STORE.entrySet()) {
                if (table.getKey().getSimpleName().equals(className)) {
                    objects.addAll(table.getValue());
                }
            }
        }
        for (Object object : objects) {
            function.apply(new DynamicRealmObject(object));
        }
        return this;
    }

    private RealmObjectSchema put(String fieldName, Object type) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, type);
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
