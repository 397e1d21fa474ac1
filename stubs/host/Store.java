// Stand-in for the platform's database and metadata: bills by table in memory, entity aliases
// from entity-alias.properties, the scenario's context and display names, and a record of what
// the outward services were sent.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Properties ALIASES = new Properties();
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Object> CONTEXT = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    private static final Map<String, Map<String, Object>> BINDINGS = new HashMap<>();
    private static final List<Map<String, Object>> SENT = new ArrayList<>();
    private static long nextId = 1000;

    static {
        try (InputStream in = Store.class.getResourceAsStream("/entity-alias.properties")) {
            if (in != null) {
                ALIASES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Store() {
    }

    public static void reset() {
        tables = new LinkedHashMap<>();
        for (Map<?, ?> m : List.of(TYPES, CONTEXT, NAMES, NUMBERS, BINDINGS)) {
            m.clear();
        }
        SENT.clear();
        nextId = 1000;
    }

    /** The table an entity (or an alias of it) is stored in. */
    public static String table(String entity) {
        return ALIASES.getProperty(entity, entity);
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    public static Map<String, Object> context() {
        return CONTEXT;
    }

    public static String displayName(String entity) {
        return NAMES.getOrDefault(entity, entity);
    }

    static Map<String, String> names() {
        return NAMES;
    }

    public static String nextNumber(String entity) {
        return entity + "-" + String.format("%04d", NUMBERS.merge(entity, 1, Integer::sum));
    }

    /** Binds plug-ins and validators to an (entity, operation key) with the operation's type. */
    public static void bind(String entity, String key, String type, List<String> plugins, List<String> validators) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("type", type == null ? key : type);
        binding.put("plugins", plugins == null ? List.of() : plugins);
        binding.put("validators", validators == null ? List.of() : validators);
        BINDINGS.put(table(entity) + "/" + entity + "/" + key, binding);
    }

    static Map<String, Object> binding(String entity, String key) {
        Map<String, Object> unbound = new HashMap<>(Map.of("type", key, "plugins", List.of(), "validators", List.of()));
        return BINDINGS.getOrDefault(table(entity) + "/" + entity + "/" + key, unbound);
    }

    public static void send(String service, Object payload) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("service", service);
        record.put("payload", payload);
        SENT.add(record);
    }

    public static List<Map<String, Object>> sent() {
        return SENT;
    }

    static Map<String, Map<Object, DynamicObject>> tables() {
        return tables;
    }

    private static Map<Object, DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(table(entity), k -> new LinkedHashMap<>());
    }

    /** The stored bills of an entity, as stored: read them, do not change them. */
    public static Collection<DynamicObject> bills(String entity) {
        return tables.getOrDefault(table(entity), Map.of()).values();
    }

    private static Object key(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    public static long newId() {
        return nextId++;
    }

    /** Stores a copy of the bill; the bill and its rows get new ids where they have none. */
    public static void save(DynamicObject bill) {
        assignIds(bill);
        rows(bill.getDynamicObjectType().getName()).put(key(bill.getPkValue()), copy(bill, bill.getDynamicObjectType()));
        clean(bill);
    }

    private static void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
            object.set("id", newId());
        } else if (id instanceof Number) {
            nextId = Math.max(nextId, ((Number) id).longValue() + 1);
        }
        for (Object v : object.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static void clean(DynamicObject object) {
        object.getDataEntityState().clear();
        for (Object v : object.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::clean);
            }
        }
    }

    /** A deep copy under the given type (entry rows under its entry types), unchanged since load. */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> en : source.values().entrySet()) {
            Object v = en.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(en.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject rowCopy = copy(row, rows.getDynamicObjectType());
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
                type.register(en.getKey());
            } else {
                copy.set(en.getKey(), v instanceof DynamicObject
                        ? copy((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType()) : v);
            }
        }
        clean(copy);
        return copy;
    }

    /** Copies of the bills with a flattened row that passes the filters. */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        Set<String> paths = fields(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills(entity)) {
            if (FlatRow.of(bill, paths).stream().anyMatch(row -> QFilter.testAll(filters, row))) {
                result.add(copy(bill, type(entity)));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static int delete(String entity, QFilter[] filters) {
        Set<String> paths = fields(filters);
        Collection<DynamicObject> bills = bills(entity);
        int before = bills.size();
        bills.removeIf(bill -> FlatRow.of(bill, paths).stream().anyMatch(row -> QFilter.testAll(filters, row)));
        return before - bills.size();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            select.put(parts[parts.length - 1], parts[0]);
        }
        Set<String> paths = fields(filters);
        paths.addAll(select.values());
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject bill : bills(entity)) {
            for (FlatRow row : FlatRow.of(bill, paths)) {
                if (QFilter.testAll(filters, row)) {
                    DynamicObject out = new DynamicObject(rowType);
                    select.forEach((key, path) -> out.set(key, row.apply(path)));
                    result.add(out);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            // Unlike a database ORDER BY, each listed field re-sorts the whole result in turn.
            // Because the sort is stable, the last field listed decides the order most, and
            // earlier fields only break its ties. A direction word after a field, such as desc, is
            // dropped, so every field sorts ascending. For example, "a, b" orders rows mainly by
            // b, then by a.
            for (String field : orderBy.split(",")) {
                String key = field.trim().split("\\s+")[0];
                result.sort((a, b) -> QFilter.compareValues(a.get(key), b.get(key)));
            }
        }
        return result;
    }

    private static Set<String> fields(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectFields(paths);
                }
            }
        }
        return paths;
    }

    /** The bills whose rows or header name one of the ids as srcbillid with srcbilltype sourceEntity. */
    public static Map<String, HashSet<Long>> findTargets(String sourceEntity, Long[] ids,
            Map<String, HashSet<Long>> result) {
        Set<String> wanted = new HashSet<>();
        for (Long id : ids) {
            wanted.add(String.valueOf(id));
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            for (DynamicObject bill : table.getValue().values()) {
                if (links(bill, sourceEntity, wanted)) {
                    result.computeIfAbsent(table.getKey(), k -> new HashSet<>()).add(bill.getLong("id"));
                }
            }
        }
        return result;
    }

    private static boolean links(DynamicObject object, String sourceEntity, Set<String> ids) {
        if (sourceEntity.equals(object.getString("srcbilltype")) && ids.contains(object.getString("srcbillid"))) {
            return true;
        }
        for (Object v : object.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (links(row, sourceEntity, ids)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A copy of all tables, to return to when a transaction rolls back. */
    static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((table, bills) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            bills.forEach((id, bill) -> rows.put(id, copy(bill, bill.getDynamicObjectType())));
            copy.put(table, rows);
        });
        return copy;
    }

    static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
