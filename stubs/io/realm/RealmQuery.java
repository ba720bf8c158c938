// Stand-in for Realm (io.realm), whose native library is Android-only: a query over one class's
// rows. Conditions are joined by AND (there is no or() here, so a group changes nothing). A field
// path may follow links ("filters.kvHash", "products.isInspiration"); a condition on it holds when
// ANY value it reaches matches, each condition on its own. Sort and distinct apply in call order.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<Consumer<List<E>>> ordering = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    private RealmQuery<E> any(String fieldPath, Predicate<Object> test) {
        List<Field> path = RealmStore.path(type, fieldPath);
        conditions.add(row -> RealmStore.values(path, row).stream().anyMatch(test));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return any(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return any(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return any(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return any(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return any(fieldName, set::contains);
    }

    /** Inclusive at both ends. */
    public RealmQuery<E> between(String fieldName, float from, float to) {
        return any(fieldName, v -> v != null && ((Number) v).floatValue() >= from && ((Number) v).floatValue() <= to);
    }

    /** The whole value must match the pattern, in which '*' stands for any run of characters and '?' for one. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (String part : value.split("(?=[*?])|(?<=[*?])")) {
            regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(),
                Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return any(fieldName, v -> v != null && pattern.matcher((String) v).matches());
    }

    public RealmQuery<E> beginGroup() {
        return this;
    }

    public RealmQuery<E> endGroup() {
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Keeps the first row of each combination of the fields' values. */
    public RealmQuery<E> distinct(String firstFieldName, String... remainingFieldNames) {
        List<Field> fields = new ArrayList<>();
        fields.add(column(firstFieldName));
        for (String name : remainingFieldNames) {
            fields.add(column(name));
        }
        ordering.add(rows -> {
            Set<List<Object>> seen = new HashSet<>();
            rows.removeIf(row -> !seen.add(fields.stream().map(f -> RealmStore.get(f, row)).collect(Collectors.toList())));
        });
        return this;
    }

    /** Stable; null sorts before any value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<E> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = column(fieldNames[i]);
            Comparator<E> byField = Comparator.comparing(row -> (Comparable) RealmStore.get(field, row),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sortOrders[i] == Sort.ASCENDING ? byField : byField.reversed());
        }
        Comparator<E> sorting = order;
        ordering.add(rows -> rows.sort(sorting));
        return this;
    }

    private Field column(String fieldName) {
        List<Field> path = RealmStore.path(type, fieldName);
        if (path.size() > 1) {
            throw new IllegalArgumentException("Sorting and distinct take fields of the class itself: " + fieldName);
        }
        return path.get(0);
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm.store.read(type, rows -> {
            rows.removeIf(row -> !conditions.stream().allMatch(condition -> condition.test(row)));
            ordering.forEach(step -> step.accept(rows));
            return rows;
        }));
    }

    /** The first row findAll would give, or null. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
