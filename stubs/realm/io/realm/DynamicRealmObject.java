// Stand-in for io.realm.DynamicRealmObject (Realm Java): a stored object reached by field name.
package io.realm;

import java.lang.reflect.Field;

public class DynamicRealmObject {

    private final Object object;

    DynamicRealmObject(Object object) {
        this.object = object;
    }

    public void setString(String fieldName, String value) {
        Field field = Realm.field(object.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        Realm.set(field, object, value);
    }
}
