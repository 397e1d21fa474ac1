/*
 * Helpers over bill data and entity metadata. getProVal2List gathers distinct field values from
 * entry rows. getSelectfields and getEntrySelectfields build comma-separated field lists from the
 * entity's metadata, header first and then entry fields, through the shared fields helper.
 * getDeletedRows compares a bill with its stored copy to find the entry rows removed since the
 * last save.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据数据
 */
public class DynamicObjectUtil {

    /** The distinct non-empty values of the field over the entry rows of the bills. */
    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String field) {
        // A LinkedHashSet keeps first-seen order and drops duplicates, so the values A, B, A give
        // [A, B].
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String value = row.getString(field);
                if (StringUtils.isNotBlank(value)) {
                    values.add(value);
                }
            }
        }
        return new ArrayList<>(values);
    }

    /** The entity's header fields from its metadata, comma-separated (entries are added by getEntrySelectfields). */
    public static String getSelectfields(String entityName, boolean withEntry) {
        return fields(EntityMetadataCache.getDataEntityType(entityName), entityName, "");
    }

    /** The select fields followed by the entry's fields as entryKey.field. */
    public static String getEntrySelectfields(String selectFields, String entityName, String entryKey, boolean withSubEntry) {
        DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(entityName).entryType(entryKey);
        String fields = fields(rowType, entityName, entryKey + ".");
        // An entry with no fields leaves the select fields as they were, so no trailing comma
        // appears.
        return fields.isEmpty() ? selectFields : selectFields + "," + fields;
    }

    /** The fields of the entity that belong to the given (header or entry) type, with the prefix. */
    private static String fields(DynamicObjectType type, String entityName, String prefix) {
        // All fields of the entity are scanned, and a field is kept only where the given type has
        // a property of that name. For example, qty on the entry materialentry becomes
        // materialentry.qty.
        return EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet().stream()
                .filter(f -> type.getProperty(f) != null).map(f -> prefix + f).collect(Collectors.joining(","));
    }

    /** The rows of the entry that the stored version of the bill has and the bill no longer has. */
    public static List<DynamicObject> getDeletedRows(DynamicObject bill, String entryKey) {
        Object pk = bill.getPkValue();
        // A bill without a primary key, or one not yet stored, has nothing to compare with and
        // yields an empty list.
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, bill.getDynamicObjectType().getName());
        if (stored == null) {
            return new ArrayList<>();
        }
        // Rows are matched by id, so a stored row whose id is absent from the bill counts as
        // deleted.
        Set<String> kept = bill.getDynamicObjectCollection(entryKey).stream().map(r -> r.getString("id")).collect(Collectors.toSet());
        return stored.getDynamicObjectCollection(entryKey).stream().filter(r -> !kept.contains(r.getString("id"))).collect(Collectors.toList());
    }
}
