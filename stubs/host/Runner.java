// The host runner (stand-in for the host program): loads a scenario file into the store, runs one
// operation or one conversion through the platform stand-in and prints the result as JSON.
package host;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public final class Runner {

    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES,
                    JsonReadFeature.ALLOW_TRAILING_COMMA).build()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(SerializationFeature.INDENT_OUTPUT).enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println(JSON.writeValueAsString(run(Files.readString(Path.of(args[0])))));
    }

    /** Runs a scenario given as JSON text (keys may go unquoted, strings in single quotes); returns the printed result. */
    @SuppressWarnings("unchecked")
    public static JsonNode run(String scenarioJson) throws Exception {
        Map<String, Object> scenario = JSON.readValue(scenarioJson, Map.class);
        Store.reset();
        Store.context().putAll((Map<String, Object>) scenario.getOrDefault("context", Map.of()));
        Store.names().putAll((Map<String, String>) scenario.getOrDefault("names", Map.of()));
        Map<String, List<Map<String, Object>>> data =
                (Map<String, List<Map<String, Object>>>) scenario.getOrDefault("data", Map.of());
        data.forEach((entity, bills) -> bills.forEach(bill -> Store.save(toObject(bill, Store.type(entity)))));

        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> op = (Map<String, Object>) scenario.get("operation");
        if (op != null) {
            String entity = (String) op.get("entity");
            String key = (String) op.get("key");
            Store.bind(entity, key, (String) op.get("type"), (List<String>) op.get("plugins"),
                    (List<String>) op.get("validators"));
            List<DynamicObject> bills = new ArrayList<>();
            for (Object id : (List<Object>) op.getOrDefault("ids", List.of())) {
                bills.addAll(List.of(Store.load(entity, new QFilter("id", "=", id).toArray())));
            }
            for (Map<String, Object> given : (List<Map<String, Object>>) op.getOrDefault("bills", List.of())) {
                DynamicObject[] stored = Store.load(entity, new QFilter("id", "=", given.get("id")).toArray());
                if (given.get("id") != null && stored.length > 0) {
                    overlay(given, stored[0]);
                    bills.add(stored[0]);
                } else {
                    bills.add(toObject(given, Store.type(entity)));
                }
            }
            OperateOption option = OperateOption.create();
            ((Map<String, Object>) op.getOrDefault("variables", Map.of()))
                    .forEach((k, v) -> option.setVariableValue(k, v instanceof String ? (String) v : json(v)));
            Operation result = Operation.run(key, entity, bills.toArray(new DynamicObject[0]), option);
            out.put("success", result.isSuccess());
            out.put("messages", result.getMessages());
            out.put("processed", result.getProcessed());
        }
        Map<String, Object> convert = (Map<String, Object>) scenario.get("convert");
        if (convert != null) {
            List<ListSelectedRow> rows = new ArrayList<>();
            for (Map<String, Object> row : (List<Map<String, Object>>) convert.get("rows")) {
                rows.add(new ListSelectedRow(row.get("billId"), row.get("entryId")));
            }
            Map<String, String> variables = new LinkedHashMap<>();
            ((Map<String, Object>) convert.getOrDefault("variables", Map.of()))
                    .forEach((k, v) -> variables.put(k, v instanceof String ? (String) v : json(v)));
            Map<String, Object> result = Conversion.run((String) convert.get("plugin"), (String) convert.get("source"),
                    (String) convert.get("target"), rows, variables);
            result.put("targets", plain(result.get("targets")));
            out.putAll(result);
        }
        Map<String, Object> store = new LinkedHashMap<>();
        Store.tables().forEach((table, bills) -> store.put(table, plain(new ArrayList<>(bills.values()))));
        out.put("store", store);
        out.put("sent", plain(Store.sent()));
        return JSON.valueToTree(out);
    }

    /** A bill from JSON: objects become references, arrays of objects entry rows. */
    @SuppressWarnings("unchecked")
    static DynamicObject toObject(Map<String, Object> values, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        values.forEach((k, v) -> object.set(k, toValue(k, v, type)));
        return object;
    }

    @SuppressWarnings("unchecked")
    private static Object toValue(String key, Object v, DynamicObjectType type) {
        if (v instanceof Map) {
            return toObject((Map<String, Object>) v, new DynamicObjectType(key));
        }
        if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(key), null);
            for (Object row : (List<?>) v) {
                rows.add(toObject((Map<String, Object>) row, type.entryType(key)));
            }
            return rows;
        }
        return v;
    }

    /** Sets the given values over a stored bill; entry rows are matched by id, new ones added. */
    @SuppressWarnings("unchecked")
    private static void overlay(Map<String, Object> given, DynamicObject bill) {
        given.forEach((k, v) -> {
            Object stored = bill.values().get(k);
            if (stored instanceof DynamicObjectCollection && v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    DynamicObject match = ((DynamicObjectCollection) stored).stream()
                            .filter(r -> row.get("id") != null && QFilter.compareValues(r.getPkValue(), row.get("id")) == 0)
                            .findFirst().orElse(null);
                    if (match != null) {
                        overlay(row, match);
                        rows.add(match);
                    } else {
                        rows.add(toObject(row, ((DynamicObjectCollection) stored).getDynamicObjectType()));
                    }
                }
                bill.set(k, rows);
            } else {
                bill.set(k, toValue(k, v, bill.getDynamicObjectType()));
            }
        });
    }

    /** Plain maps and lists for printing. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros();
        }
        return v;
    }

    private static String json(Object v) {
        try {
            return JSON.writeValueAsString(v);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
