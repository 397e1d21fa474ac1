// Stand-in for the platform's database rows: a bill joined with one row of each entry a query
// names. Entry paths read from the joined rows; other paths from the bill (a field without
// a prefix falls back to the joined rows); a reference reads as its id.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class FlatRow implements Function<String, Object> {

    final DynamicObject bill;
    final Map<String, DynamicObject> rows;

    FlatRow(DynamicObject bill, Map<String, DynamicObject> rows) {
        this.bill = bill;
        this.rows = rows;
    }

    /** One flat row per combination of the entry rows the paths walk (a bill without rows gives one). */
    static List<FlatRow> of(DynamicObject bill, Collection<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObject owner = bill;
            String prefix = "";
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1 && owner != null; i++) {
                Object v = owner.values().get(parts[i]);
                if (!(v instanceof DynamicObjectCollection)) {
                    break;
                }
                prefix = prefix.isEmpty() ? parts[i] : prefix + "." + parts[i];
                entries.add(prefix);
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                owner = c.isEmpty() ? null : c.get(0);
            }
        }
        List<FlatRow> result = new ArrayList<>();
        result.add(new FlatRow(bill, new LinkedHashMap<>()));
        for (String entry : entries) {
            List<FlatRow> next = new ArrayList<>();
            for (FlatRow row : result) {
                int dot = entry.lastIndexOf('.');
                DynamicObject owner = dot < 0 ? bill : row.rows.get(entry.substring(0, dot));
                Object v = owner == null ? null : owner.values().get(entry.substring(dot + 1));
                if (!(v instanceof DynamicObjectCollection) || ((DynamicObjectCollection) v).isEmpty()) {
                    next.add(row);
                    continue;
                }
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    Map<String, DynamicObject> rows = new LinkedHashMap<>(row.rows);
                    rows.put(entry, entryRow);
                    next.add(new FlatRow(bill, rows));
                }
            }
            result = next;
        }
        return result;
    }

    @Override
    public Object apply(String path) {
        String owner = null;
        for (String entry : rows.keySet()) {
            if (path.startsWith(entry + ".") && (owner == null || entry.length() > owner.length())) {
                owner = entry;
            }
        }
        Object v;
        if (owner != null) {
            v = rows.get(owner).get(path.substring(owner.length() + 1));
        } else {
            v = bill.get(path);
            if (v == null && !path.contains(".")) {
                for (DynamicObject row : rows.values()) {
                    v = row.get(path);
                    if (v != null) {
                        break;
                    }
                }
            }
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
