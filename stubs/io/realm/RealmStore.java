// Stand-in for Realm (io.realm), whose native library is Android-only: the in-memory store behind
// one Realm file. Each model class is a table of rows: plain model objects the store made itself
// and reads and writes by reflection (declared fields; static and @Ignore ones are not stored, and
// @LinkingObjects fields are worked out from the rows that link to the row). One lock guards it.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.UnaryOperator;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    final ReentrantLock lock = new ReentrantLock();
    private final byte[] key;
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final Map<Class<?>, Map<Object, Object>> byPrimaryKey = new HashMap<>();
    private final Set<Object> rows = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean linksChanged;

    private RealmStore(byte[] key) {
        this.key = key;
    }

    /** The store of the configuration's file, made empty on first use; it must be opened with the key it was made with. */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = STORES.computeIfAbsent(configuration.path, path -> new RealmStore(configuration.key));
        if (!Arrays.equals(store.key, configuration.key)) {
            throw new IllegalArgumentException("Realm file decryption failed: " + configuration.path);
        }
        return store;
    }

    /**
     * Upserts the object: the row with its primary key, or a new row, takes its field values, and
     * each model it links is stored the same way (done maps each object to its row).
     */
    Object insert(Object object, RealmConfiguration configuration, Map<Object, Object> done) {
        Object row = done.get(object);
        if (row != null) {
            return row;
        }
        lock.lock();
        try {
            Model model = model(object.getClass());
            configuration.checkSchema(model.type);
            Map<Object, Object> index = byPrimaryKey.computeIfAbsent(model.type, type -> new HashMap<>());
            Object primaryKey = model.primaryKey == null ? null : get(model.primaryKey, object);
            row = rows.contains(object) ? object : model.primaryKey == null ? null : index.get(primaryKey);
            if (row == null) {
                row = model.create();
                // A new row's linking-object fields stay empty until the next read fills them,
                // while Realm shows the links at once.
                for (Field field : model.linkingObjects) {
                    set(field, row, new RealmResults<>(Collections.emptyList()));
                }
                tables.computeIfAbsent(model.type, type -> new ArrayList<>()).add(row);
                rows.add(row);
                if (model.primaryKey != null) {
                    index.put(primaryKey, row);
                }
            }
            done.put(object, row);
            for (Field field : model.fields) {
                set(field, row, convert(get(field, object), linked -> insert(linked, configuration, done)));
            }
            linksChanged = true;
            return row;
        } finally {
            lock.unlock();
        }
    }

    /** Removes every row. */
    void clear() {
        lock.lock();
        try {
            tables.clear();
            byPrimaryKey.clear();
            rows.clear();
        } finally {
            lock.unlock();
        }
    }

    /** A detached deep copy of a row; shared rows are copied once (copies maps each row to its copy). */
    <E> E copy(E row, Map<Object, Object> copies) {
        lock.lock();
        try {
            if (!rows.contains(row)) {
                throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
            }
            Object copy = copies.get(row);
            if (copy == null) {
                Model model = model(row.getClass());
                copy = model.create();
                copies.put(row, copy);
                for (Field field : model.fields) {
                    set(field, copy, convert(get(field, row), linked -> copy(linked, copies)));
                }
            }
            @SuppressWarnings("unchecked") E result = (E) copy;
            return result;
        } finally {
            lock.unlock();
        }
    }

    /** Hands the query a list of the class's rows, in insertion order, with their links current. */
    <E> List<E> read(Class<E> type, UnaryOperator<List<E>> query) {
        lock.lock();
        try {
            // Linking-object fields are worked out again only here, when a query reads after a
            // write, unlike Realm, where they are live results that follow every change.
            if (linksChanged) {
                updateLinkingObjects();
            }
            @SuppressWarnings("unchecked")
            List<E> table = new ArrayList<>((List<E>) tables.getOrDefault(type, Collections.emptyList()));
            return query.apply(table);
        } finally {
            lock.unlock();
        }
    }

    /** Fills each @LinkingObjects field with the rows whose named field links the row. */
    private void updateLinkingObjects() {
        linksChanged = false;
        for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
            for (Field linkingObjects : model(table.getKey()).linkingObjects) {
                Class<?> ownerType = elementType(linkingObjects);
                Field origin = model(ownerType).field(linkingObjects.getAnnotation(LinkingObjects.class).value());
                Map<Object, List<Object>> owners = new IdentityHashMap<>();
                for (Object owner : tables.getOrDefault(ownerType, Collections.emptyList())) {
                    for (Object linked : values(origin, owner)) {
                        List<Object> list = owners.computeIfAbsent(linked, row -> new ArrayList<>());
                        if (list.isEmpty() || list.get(list.size() - 1) != owner) {
                            list.add(owner);
                        }
                    }
                }
                for (Object row : table.getValue()) {
                    set(linkingObjects, row, new RealmResults<>(owners.getOrDefault(row, Collections.emptyList())));
                }
            }
        }
    }

    /** Lists are copied element by element and byte arrays cloned; linked models go through link. */
    private static Object convert(Object value, Function<Object, Object> link) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(element instanceof RealmModel ? link.apply(element) : element);
            }
            return list;
        }
        if (value instanceof RealmModel) {
            return link.apply(value);
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    /** The fields a query path names ("products.filters.key"): every one but the last is a link. */
    static List<Field> path(Class<?> type, String path) {
        List<Field> fields = new ArrayList<>();
        for (String name : path.split("\\.", -1)) {
            if (type == null) {
                throw new IllegalArgumentException("Invalid query: '" + path + "' does not follow links");
            }
            Field field = model(type).field(name);
            fields.add(field);
            Class<?> target = Collection.class.isAssignableFrom(field.getType()) ? elementType(field) : field.getType();
            type = RealmModel.class.isAssignableFrom(target) ? target : null;
        }
        return fields;
    }

    /** Every value the path reaches from the row, through each element of each list on the way. */
    static List<Object> values(List<Field> path, Object row) {
        List<Object> found = Collections.singletonList(row);
        for (int i = 0; i < path.size(); i++) {
            List<Object> next = new ArrayList<>();
            for (Object object : found) {
                Object value = get(path.get(i), object);
                if (value instanceof Collection) {
                    next.addAll((Collection<?>) value);
                } else if (value != null || i == path.size() - 1) {
                    next.add(value);
                }
            }
            found = next;
        }
        return found;
    }

    private static List<Object> values(Field field, Object row) {
        return values(Collections.singletonList(field), row);
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> elementType(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    private static Model model(Class<?> type) {
        return MODELS.computeIfAbsent(type, Model::new);
    }

    /** A model class as the store sees it. */
    private static final class Model {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final List<Field> linkingObjects = new ArrayList<>();
        Field primaryKey;

        Model(Class<?> type) {
            this.type = type;
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                (field.isAnnotationPresent(LinkingObjects.class) ? linkingObjects : fields).add(field);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    primaryKey = field;
                }
            }
        }

        Field field(String name) {
            for (List<Field> list : Arrays.asList(fields, linkingObjects)) {
                for (Field field : list) {
                    if (field.getName().equals(name)) {
                        return field;
                    }
                }
            }
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
        }

        Object create() {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("A model needs a no-argument constructor: " + type.getName(), e);
            }
        }
    }
}
