// Stand-in for Realm's storage: the in-memory store of one RealmConfiguration with its objects, open instances and listeners.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Every read and write of a store holds its lock (the store itself); a transaction holds it throughout.
final class RealmStore {

    static final OrderedCollectionChangeSet COMPLETE = () -> true;

    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    // stored objects by class, in the order they were stored
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    // lists of stored objects, so a deleted object leaves every list that holds it
    private final Set<RealmList<?>> lists = Collections.newSetFromMap(new IdentityHashMap<>());
    // the open instance of each thread
    private final Map<Thread, Realm> instances = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Object target;
        final Object listener;
        final Realm realm;
        final Handler handler;
        // the target's contents when last told, to tell only of changes
        Object state;
        volatile boolean active = true;

        Registration(Object target, Object listener, Realm realm, Handler handler) {
            this.target = target;
            this.listener = listener;
            this.realm = realm;
            this.handler = handler;
        }
    }

    // --- instances

    synchronized Realm open() {
        Realm realm = instances.get(Thread.currentThread());
        if (realm == null) {
            realm = new Realm(this);
            instances.put(Thread.currentThread(), realm);
        }
        realm.count++;
        return realm;
    }

    // Closed for good when every open of its thread is closed; its listeners stop then.
    synchronized void close(Realm realm) {
        if (realm.count == 0 || --realm.count > 0) return;
        instances.remove(realm.thread);
        for (Registration r : registrations) {
            if (r.realm == realm) r.active = false;
        }
    }

    synchronized Realm instance() {
        return instances.get(Thread.currentThread());
    }

    synchronized int instanceCount() {
        int count = 0;
        for (Realm realm : instances.values()) count += realm.count;
        return count;
    }

    // --- objects

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> type) {
        return new ArrayList<>((List<E>) (List<?>) table(type));
    }

    private List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    // Stores an object with the objects and lists it holds and returns the stored one. An object whose
    // primary key is stored already updates that one in place (with update), or is refused.
    synchronized Object manage(Object value, boolean update) {
        if (!(value instanceof RealmObject)) return value;
        RealmObject object = (RealmObject) value;
        if (object.store == this) return object;
        Field key = primaryKey(object.getClass());
        if (key != null) {
            Object id = read(key, object);
            for (RealmObject stored : table(object.getClass())) {
                if (Objects.equals(read(key, stored), id)) {
                    if (!update) throw new IllegalArgumentException("Primary key value already exists: " + id);
                    copyInto(stored, object);
                    return stored;
                }
            }
        }
        object.store = this;
        table(object.getClass()).add(object);
        for (Field f : fields(object.getClass()).values()) {
            Object v = read(f, object);
            if (v instanceof RealmList) adopt((RealmList<?>) v, object, f, update);
            else if (v instanceof RealmObject) write(f, object, manage(v, update));
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private void adopt(RealmList<?> list, RealmObject owner, Field field, boolean update) {
        List<Object> items = (List<Object>) list.items;
        list.store = this;
        list.owner = owner;
        list.field = field;
        lists.add(list);
        for (int i = 0; i < items.size(); i++) items.set(i, manage(items.get(i), update));
    }

    @SuppressWarnings("unchecked")
    private void copyInto(RealmObject stored, RealmObject object) {
        for (Field f : fields(object.getClass()).values()) {
            Object v = read(f, object);
            Object old = read(f, stored);
            if (v instanceof RealmList && old instanceof RealmList) {
                if (v != old) fill((RealmList<?>) old, (RealmList<?>) v);
            } else if (v instanceof RealmList) {
                adopt((RealmList<?>) v, stored, f, true);
                write(f, stored, v);
            } else {
                write(f, stored, manage(v, true));
            }
        }
    }

    // The values of a list put in place of the stored one go into the stored list.
    @SuppressWarnings("unchecked")
    private void fill(RealmList<?> stored, RealmList<?> list) {
        List<Object> values = new ArrayList<>();
        for (Object item : list) values.add(manage(item, true));
        List<Object> items = (List<Object>) stored.items;
        items.clear();
        items.addAll(values);
    }

    // Writes to a stored object's fields pass the store by. At a commit a list put in a field fills the
    // field's stored list, which goes back in its place, and objects put in are stored.
    private void storeAssigned() {
        for (List<RealmObject> table : new ArrayList<>(tables.values())) {
            for (RealmObject object : new ArrayList<>(table)) {
                for (Field f : fields(object.getClass()).values()) {
                    Object v = read(f, object);
                    if (v instanceof RealmObject) write(f, object, manage(v, true));
                    if (!(v instanceof RealmList) || ((RealmList<?>) v).owner == object) continue;
                    RealmList<?> stored = null;
                    for (RealmList<?> list : lists) {
                        if (list.owner == object && list.field == f) stored = list;
                    }
                    if (stored == null) {
                        adopt((RealmList<?>) v, object, f, true);
                    } else {
                        fill(stored, (RealmList<?>) v);
                        write(f, object, stored);
                    }
                }
            }
        }
    }

    // Removes the objects from the store and from every list; they become invalid.
    synchronized void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) {
            if (o instanceof RealmObject && ((RealmObject) o).store == this && !((RealmObject) o).deleted) {
                ((RealmObject) o).deleted = true;
                gone.add(o);
            }
        }
        for (List<RealmObject> table : tables.values()) table.removeIf(gone::contains);
        for (RealmList<?> list : lists) list.items.removeIf(gone::contains);
        lists.removeIf(list -> list.owner != null && list.owner.deleted);
    }

    // What findFirstAsync gives when nothing matches: loaded, but not valid.
    RealmObject placeholder(Class<?> type) {
        RealmObject object = (RealmObject) newInstance(type);
        object.store = this;
        object.deleted = true;
        return object;
    }

    // A detached deep copy of a stored object or list.
    static Object copy(Object value, Map<Object, Object> copies) {
        return copy(value, copies, false);
    }

    // With keepStored, the stored objects it holds are kept, not copied (a copy of an object to store).
    static Object copy(Object value, Map<Object, Object> copies, boolean keepStored) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) list.items.add(copy(item, copies, keepStored));
            return list;
        }
        if (!(value instanceof RealmObject) || keepStored && ((RealmObject) value).isManaged()) return value;
        Object done = copies.get(value);
        if (done != null) return done;
        Object copy = newInstance(value.getClass());
        copies.put(value, copy);
        for (Field f : fields(value.getClass()).values()) write(f, copy, copy(read(f, value), copies, keepStored));
        return copy;
    }

    // --- listeners

    synchronized Object register(Object target, Object listener, Realm realm) {
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Realm listeners need a thread with a Looper.");
        Registration r = new Registration(target, listener, realm, new Handler(looper));
        if (!(target instanceof Realm)) r.state = state(target);
        registrations.add(r);
        return r;
    }

    // A null listener removes all of the target's.
    synchronized void unregister(Object target, Object listener) {
        for (Registration r : registrations) {
            if (r.target == target && (listener == null || r.listener == listener)) r.active = false;
        }
    }

    // After a commit: each listener whose target changed (a Realm's every time) is posted to its thread.
    synchronized void committed() {
        storeAssigned();
        registrations.removeIf(r -> !r.active);
        for (Registration r : registrations) {
            if (!(r.target instanceof Realm)) {
                if (!valid(r.target)) continue;
                Object state = state(r.target);
                if (state.equals(r.state)) continue;
                r.state = state;
            }
            r.handler.post(() -> {
                if (r.active && valid(r.target)) deliver(r);
            });
        }
    }

    // An async result tells the listener added to it once, as its query has run.
    void postInitial(Object registration) {
        Registration r = (Registration) registration;
        r.handler.post(() -> {
            if (r.active) deliver(r);
        });
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Registration r) {
        if (r.listener instanceof OrderedRealmCollectionChangeListener) {
            ((OrderedRealmCollectionChangeListener<Object>) r.listener).onChange(r.target, COMPLETE);
        } else {
            ((RealmChangeListener<Object>) r.listener).onChange(r.target);
        }
    }

    private static boolean valid(Object target) {
        if (target instanceof RealmObject) return ((RealmObject) target).isValid();
        if (target instanceof RealmList) {
            RealmObject owner = ((RealmList<?>) target).owner;
            return owner == null || owner.isValid();
        }
        return true;
    }

    private static Object state(Object target) {
        Object value = target instanceof RealmResults ? ((RealmResults<?>) target).snapshot() : target;
        return deep(value, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    // The values reachable from an object or list, objects by identity.
    private static Object deep(Object value, Set<Object> seen) {
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(deep(item, seen));
            return items;
        }
        if (!(value instanceof RealmObject) || !seen.add(value)) return value;
        List<Object> fields = new ArrayList<>();
        fields.add(value);
        fields.add(((RealmObject) value).deleted);
        for (Field f : fields(value.getClass()).values()) fields.add(deep(read(f, value), seen));
        return fields;
    }

    // --- fields

    // The backing fields of a model class and its superclasses, by name.
    static Map<String, Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.putIfAbsent(f.getName(), f);
                }
            }
            return fields;
        });
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type).values()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object get(Object object, String fieldName) {
        Field f = fields(object.getClass()).get(fieldName);
        if (f == null) throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
        return read(f, object);
    }

    private static Object read(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- comparing

    // Numbers by value, null before anything.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    // Nulls first when ascending, last when descending.
    static Comparator<Object> order(String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> order = null;
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            Comparator<Object> c = (x, y) -> compare(get(x, name), get(y, name));
            if (sortOrders[i] == Sort.DESCENDING) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        return order;
    }

    // The largest (sign 1) or smallest (sign -1) value of a field, null when there is none.
    static Number extreme(Iterable<?> objects, String fieldName, int sign) {
        Object best = null;
        for (Object o : objects) {
            Object v = get(o, fieldName);
            if (v != null && (best == null || sign * compare(v, best) > 0)) best = v;
        }
        return (Number) best;
    }

    // Adds or removes an adapter's listener on a Realm collection.
    static void listen(Object data, Object listener, boolean add) {
        if (data instanceof RealmResults) {
            RealmResults<?> results = (RealmResults<?>) data;
            if (results.store == null) return;
            if (add) results.store.register(results, listener, results.realm);
            else results.store.unregister(results, listener);
        } else if (data instanceof RealmList) {
            RealmList<?> list = (RealmList<?>) data;
            if (list.store == null) return;
            if (add) list.store.register(list, listener, list.store.instance());
            else list.store.unregister(list, listener);
        }
    }
}
