// Stand-in for Realm's RealmQuery: conditions on the objects' fields, run again whenever its results are read.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private final RealmStore store;
    private final Realm realm;
    // the queried class, for a query of the whole store
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    // or() starts a new group: an object matches when every condition of one group holds
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.store = store;
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        // A field name the class lacks fails only when an object is tested as results are read,
        // while Realm throws IllegalArgumentException as the condition is added.
        groups.get(groups.size() - 1).add(object -> test.test(RealmStore.get(object, fieldName)));
        return this;
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : RealmStore.compare(a, b) == 0;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) <= 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v != null && RealmStore.compare(v, value) >= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (casing == Case.INSENSITIVE) {
            String lower = value.toLowerCase(Locale.ROOT);
            return add(fieldName, v -> v != null && v.toString().toLowerCase(Locale.ROOT).contains(lower));
        }
        return add(fieldName, v -> v != null && v.toString().contains(value));
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        order = RealmStore.order(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
        return this;
    }

    List<E> run() {
        synchronized (store != null ? store : this) {
            List<E> found = new ArrayList<>();
            for (E object : source.get()) {
                for (List<Predicate<Object>> group : groups) {
                    if (group.stream().allMatch(test -> test.test(object))) {
                        found.add(object);
                        break;
                    }
                }
            }
            if (order != null) found.sort(order);
            return found;
        }
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, realm, this::run, null, false);
    }

    public RealmResults<E> findAllAsync() {
        // Runs the query on the reading thread whenever results are read, while Realm first runs
        // it in the background and reports the results not loaded until then.
        return new RealmResults<>(store, realm, this::run, null, true);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    // The stored object or, when none matches, a loaded object that is not valid.
    @SuppressWarnings("unchecked")
    public E findFirstAsync() {
        // Queries at once; in Realm the object stays unloaded until a background query finishes.
        E found = findFirst();
        RealmObject object = found != null ? (RealmObject) found : store.placeholder(clazz);
        object.asyncPending = true;
        return (E) object;
    }
}
