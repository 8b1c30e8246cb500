// Stand-in for io.realm.RealmQuery (Realm Java): conditions over a class's stored objects or a RealmList, evaluated on findAll/findFirst.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Class<E> clazz;
    private final List<E> source;
    // Conditions in each group are ANDed; or() starts the next group, and groups are ORed.
    private List<List<Predicate<Object>>> groups = new ArrayList<>();
    // The enclosing conditions while a beginGroup() is open; endGroup() adds the group to them as one condition.
    private final Deque<List<List<Predicate<Object>>>> outer = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder;

    // source null means every stored object of clazz.
    RealmQuery(Class<E> clazz, List<E> source) {
        this.clazz = clazz;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, Number.class, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, Number.class, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, String.class, v -> v != null && ((String) v).contains(value));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        outer.push(groups);
        groups = new ArrayList<>();
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups;
        groups = outer.pop();
        groups.get(groups.size() - 1).add(object -> matches(group, object));
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        // Over a RealmList the field is not checked here, unlike Realm, which rejects an unknown
        // field on sort.
        if (clazz != null) {
            type(clazz, fieldName);
        }
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        // Results are filled once here, so later writes do not show in them, unlike Realm's live,
        // auto-updating RealmResults.
        RealmResults<E> results = new RealmResults<>();
        synchronized (Realm.STORE) {
            List<E> objects = source != null ? source : (List<E>) Realm.table(clazz);
            for (E object : objects) {
                if (matches(groups, object)) {
                    results.add(object);
                }
            }
        }
        if (sortField != null) {
            Comparator<E> order = (a, b) -> compare(values(a, sortField), values(b, sortField));
            Collections.sort(results, sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> add(String fieldName, Class<?> valueType, Predicate<Object> test) {
        if (clazz != null) {
            check(clazz, fieldName, valueType);
        }
        // A path through a list matches when any element matches.
        groups.get(groups.size() - 1).add(object -> {
            // On a RealmList query the field is checked only when an element is tested, so an
            // empty list accepts any name; Realm checks it when the condition is added.
            if (clazz == null) {
                check(object.getClass(), fieldName, valueType);
            }
            for (Object value : values(object, fieldName)) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    private static boolean matches(List<List<Predicate<Object>>> groups, Object object) {
        for (List<Predicate<Object>> group : groups) {
            boolean all = true;
            for (Predicate<Object> condition : group) {
                all &= condition.test(object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // Values at a dotted path such as "participants.id"; lists on the way contribute each element.
    private static List<Object> values(Object object, String path) {
        List<Object> current = new ArrayList<>();
        current.add(object);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object owner : current) {
                if (owner == null) {
                    continue;
                }
                Object value = Realm.get(Realm.field(owner.getClass(), name), owner);
                if (value instanceof Collection) {
                    next.addAll((Collection<?>) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private static void check(Class<?> clazz, String path, Class<?> valueType) {
        Class<?> type = type(clazz, path);
        if (type.isPrimitive()) {
            type = type == boolean.class ? Boolean.class : Number.class;
        }
        if (!valueType.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Field '" + path + "': type mismatch. Was " + valueType.getSimpleName() + ", expected " + type.getSimpleName() + ".");
        }
    }

    // Type at the end of a dotted path; a list field stands for its element type.
    private static Class<?> type(Class<?> clazz, String path) {
        Class<?> type = clazz;
        for (String name : path.split("\\.")) {
            Field field = Realm.field(type, name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + path + "' in " + clazz.getSimpleName() + ".");
            }
            type = field.getType();
            if (Collection.class.isAssignableFrom(type)) {
                type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            }
        }
        return type;
    }

    private static boolean sameNumber(Object value, Number number) {
        if (value == null || number == null) {
            return value == number;
        }
        return ((Number) value).longValue() == number.longValue();
    }

    // Nulls sort first.
    private static int compare(List<Object> a, List<Object> b) {
        Object x = a.isEmpty() ? null : a.get(0);
        Object y = b.isEmpty() ? null : b.get(0);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) x).compareTo(y);
    }
}
