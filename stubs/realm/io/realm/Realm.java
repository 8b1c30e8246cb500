// Stand-in for io.realm.Realm (Realm Java): one in-memory store per process holding the model instances themselves.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Realm {

    private static boolean initialized;
    // The store lives with the app's files: another files folder (a new install) starts empty.
    private static java.io.File filesDir;

    // Stored objects per model class, in insertion order. Every access holds its lock.
    static final Map<Class<?>, List<Object>> STORE = new LinkedHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private boolean closed;
    private boolean inTransaction;
    // State at beginTransaction, put back by cancelTransaction.
    private Map<Class<?>, List<Object>> savedTables;
    private Map<Object, Object[]> savedValues;
    private Map<Collection<Object>, List<Object>> savedLists;

    private Realm() {
    }

    public static void init(Context context) {
        initialized = true;
        java.io.File dir = context.getFilesDir();
        synchronized (STORE) {
            if (!dir.equals(filesDir)) {
                STORE.clear();
            }
        }
        filesDir = dir;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        // Beyond this null check the configuration is dropped, unlike Realm, which makes it the
        // one getDefaultInstance opens; here every instance shares the single store.
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call gives a new instance with its own transaction and closed flags and no thread
        // check, unlike Realm, which hands out one reference-counted instance per thread and
        // refuses use from other threads.
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz, null);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        synchronized (STORE) {
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            savedLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : STORE.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (Object object : table.getValue()) {
                    List<Field> fields = fields(object.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                        if (values[i] instanceof Collection) {
                            Collection<Object> list = (Collection<Object>) values[i];
                            savedLists.put(list, new ArrayList<>(list));
                        }
                    }
                    savedValues.put(object, values);
                }
            }
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be committed outside of a write transaction.");
        }
        inTransaction = false;
        savedTables = null;
        savedValues = null;
        savedLists = null;
    }

    public void cancelTransaction() {
        if (!inTransaction) {
            return;
        }
        synchronized (STORE) {
            STORE.clear();
            STORE.putAll(savedTables);
            for (Map.Entry<Object, Object[]> saved : savedValues.entrySet()) {
                List<Field> fields = fields(saved.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), saved.getKey(), saved.getValue()[i]);
                }
            }
            for (Map.Entry<Collection<Object>, List<Object>> saved : savedLists.entrySet()) {
                saved.getKey().clear();
                saved.getKey().addAll(saved.getValue());
            }
        }
        commitTransaction();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    // Closing with a write transaction open discards it.
    public void close() {
        cancelTransaction();
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <E> E createObject(Class<E> clazz) {
        // A class with a primary key is accepted here, unlike Realm, which throws and asks for
        // createObject(Class, Object).
        checkWrite();
        E object = newInstance(clazz);
        synchronized (STORE) {
            table(clazz).add(object);
        }
        return object;
    }

    public <E> E createObject(Class<E> clazz, Object primaryKey) {
        checkWrite();
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalStateException(clazz.getSimpleName() + " does not have a primary key field.");
        }
        E object = newInstance(clazz);
        set(key, object, primaryKey);
        synchronized (STORE) {
            if (findByKey(clazz, key, primaryKey) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
            }
            table(clazz).add(object);
        }
        return object;
    }

    /**
     * The argument itself becomes the stored object, unlike Realm, which returns a managed copy
     * and leaves the argument unmanaged.
     */
    public <E> E copyToRealm(E object) {
        checkWrite();
        synchronized (STORE) {
            if (isStored(object)) {
                return object;
            }
            Field key = primaryKey(object.getClass());
            if (key != null && findByKey(object.getClass(), key, get(key, object)) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
            }
            table(object.getClass()).add(object);
        }
        return object;
    }

    // An object whose primary key is stored already updates the stored one, which is returned.
    public <E> E copyToRealmOrUpdate(E object) {
        checkWrite();
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        synchronized (STORE) {
            Object stored = findByKey(object.getClass(), key, get(key, object));
            if (stored == null) {
                table(object.getClass()).add(object);
                return object;
            }
            // Values are assigned by reference, so the stored object then shares the argument's
            // lists and linked objects, unlike Realm, which copies them into managed ones.
            for (Field field : fields(object.getClass())) {
                set(field, stored, get(field, object));
            }
            return (E) stored;
        }
    }

    public void delete(Class<?> clazz) {
        checkWrite();
        synchronized (STORE) {
            for (Object object : new ArrayList<>(table(clazz))) {
                deleteObject(object);
            }
        }
    }

    // Removes the object from its table and from every list of a stored object.
    static void deleteObject(Object object) {
        // Nothing here checks for a write transaction (deleteFromRealm comes straight here), and
        // an object never stored fails with IllegalStateException, unlike Realm, which requires a
        // transaction and throws IllegalArgumentException for an unmanaged object.
        synchronized (STORE) {
            if (!removeSame(table(object.getClass()), object)) {
                throw new IllegalStateException("Object malformed: missing object in Realm.");
            }
            for (List<Object> table : STORE.values()) {
                for (Object owner : table) {
                    for (Field field : fields(owner.getClass())) {
                        Object value = get(field, owner);
                        if (value instanceof Collection) {
                            while (removeSame((Collection<?>) value, object)) {
                            }
                        }
                    }
                }
            }
        }
    }

    static List<Object> table(Class<?> clazz) {
        List<Object> table = STORE.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            STORE.put(clazz, table);
        }
        return table;
    }

    // Stored fields of a model: its own and its superclasses', without static and @Ignore ones.
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object findByKey(Class<?> clazz, Field key, Object value) {
        for (Object object : table(clazz)) {
            if (value == null ? get(key, object) == null : value.equals(get(key, object))) {
                return object;
            }
        }
        return null;
    }

    private static boolean isStored(Object object) {
        for (Object stored : table(object.getClass())) {
            if (stored == object) {
                return true;
            }
        }
        return false;
    }

    private static boolean removeSame(Collection<?> collection, Object object) {
        for (Iterator<?> it = collection.iterator(); it.hasNext(); ) {
            if (it.next() == object) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz, e);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /**
     * Only Realm methods check this; setters on stored models change them at any time, unlike
     * Realm, where writing a managed field outside a transaction throws.
     */
    private void checkWrite() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }
}
