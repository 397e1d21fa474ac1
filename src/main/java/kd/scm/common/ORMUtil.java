/*
 * Builds one query filter for each field and comparison pair in a nested map, then loads the
 * matching bills of the entity with the chosen fields. Every filter must hold together.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按条件加载单据
 */
public class ORMUtil {

    /** Loads the bills passing every condition of the params: {field: {comparison: value}}. */
    public static DynamicObject[] load(String entityName, String selectFields, Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        // One field may carry several comparisons. For example, {qty: {">": 0, "<": 10}} adds two
        // filters on qty.
        params.forEach((field, conditions) -> conditions.forEach((cp, value) -> filters.add(new QFilter(field, cp, value))));
        return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]));
    }
}
