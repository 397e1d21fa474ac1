package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据数据
 */
public class DynamicObjectUtil {

    /** The distinct non-empty values of the field over the entry rows of the bills. */
    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String field) {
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

    public static String getSelectfields(String entityName, boolean withEntry) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static String getEntrySelectfields(String selectFields, String entityName, String entryKey, boolean withSubEntry) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    /** The rows of the entry that the stored version of the bill has and the bill no longer has. */
    public static List<DynamicObject> getDeletedRows(DynamicObject bill, String entryKey) {
        Object pk = bill.getPkValue();
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, bill.getDynamicObjectType().getName());
        if (stored == null) {
            return new ArrayList<>();
        }
        Set<String> kept = bill.getDynamicObjectCollection(entryKey).stream().map(r -> r.getString("id")).collect(Collectors.toSet());
        return stored.getDynamicObjectCollection(entryKey).stream().filter(r -> !kept.contains(r.getString("id"))).collect(Collectors.toList());
    }
}
