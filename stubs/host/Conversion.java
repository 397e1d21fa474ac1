// Stand-in for the platform's conversion (push): calls a convert plug-in's events in the
// platform's order and builds one target bill per source bill, one materialentry row per source
// row, copying fields of the same name and linking each row to its source.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public final class Conversion {

    private static final String ENTRY = "materialentry";

    private Conversion() {
    }

    /** Converts the selected source rows; returns the target bills (not saved) and the row filter text. */
    public static Map<String, Object> run(String pluginClass, String source, String target,
            List<ListSelectedRow> selectedRows, Map<String, String> variables) {
        AbstractConvertPlugIn plugin = Operation.instance(pluginClass);
        OperateOptionPrivate option = new OperateOptionPrivate();
        option.getVariables().putAll(variables);
        plugin.initialize(option);

        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selectedRows);
        plugin.beforeBuildRowCondition(condition);
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());

        QFilter[] filters = condition.getCustQFilters().toArray(new QFilter[0]);
        List<DynamicObject> sourceRows = new ArrayList<>();
        Map<Object, DynamicObject> sourceBills = new LinkedHashMap<>();
        Map<DynamicObject, DynamicObject> entryOf = new LinkedHashMap<>();
        DynamicObjectType rowType = new DynamicObjectType(source);
        for (DynamicObject bill : Store.bills(source)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                FlatRow flat = new FlatRow(bill, Map.of(ENTRY, entry));
                if (!selected(selectedRows, bill, entry) || !QFilter.testAll(filters, flat)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                bill.values().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection)) {
                        row.set(k, v);
                    }
                });
                entry.values().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection) && !"id".equals(k)) {
                        row.set(k, v);
                    }
                });
                row.set(ENTRY + ".id", entry.getPkValue());
                sourceRows.add(row);
                sourceBills.put(bill.getPkValue(), bill);
                entryOf.put(row, entry);
            }
        }
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        sourceRows.forEach(r -> r.values().keySet().forEach(k -> properties.put(k, new DynamicProperty(k))));
        plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(sourceRows, properties));

        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (DynamicObject row : sourceRows) {
            DynamicObject bill = sourceBills.get(row.get("id"));
            DynamicObject targetBill = targets.computeIfAbsent(bill.getPkValue(), id -> header(bill, target));
            DynamicObject targetRow = targetBill.getDynamicObjectCollection(ENTRY).addNew();
            DynamicObject entry = entryOf.get(row);
            // Each target row takes every source row value whose key matches a field of the source
            // entry, so fields count as mapped only when their names match; the platform's
            // conversion instead fills target fields from the field mappings set in the conversion
            // rule.
            entry.values().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection) && !"id".equals(k)) {
                    targetRow.set(k, detach(row.get(k)));
                }
            });
            targetRow.set("srcbillid", bill.getPkValue());
            targetRow.set("srcentryid", entry.getPkValue());
            targetRow.set("srcbilltype", source);
        }
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject bill : targets.values()) {
            entities.add(new ExtendedDataEntity(bill, entities.size()));
        }
        plugin.afterConvert(new AfterConvertEventArgs(
                new ExtendedDataEntitySet(target, entities.toArray(new ExtendedDataEntity[0]))));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("filterDesc", condition.getCustFilterDesc());
        result.put("filterExpression", condition.getCustFilterExpression());
        result.put("targets", new ArrayList<>(targets.values()));
        return result;
    }

    private static boolean selected(List<ListSelectedRow> rows, DynamicObject bill, DynamicObject entry) {
        for (ListSelectedRow row : rows) {
            if (QFilter.compareValues(bill.getPkValue(), row.getPrimaryKeyValue()) == 0
                    && (row.getEntryPrimaryKeyValue() == null
                    || QFilter.compareValues(entry.getPkValue(), row.getEntryPrimaryKeyValue()) == 0)) {
                return true;
            }
        }
        return false;
    }

    /** A value for a new bill: a reference is copied, so that the stored one stays as it is. */
    private static Object detach(Object v) {
        return v instanceof DynamicObject ? Store.copy((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType()) : v;
    }

    /** A new target bill with the source bill's header fields (not its id, number or status). */
    private static DynamicObject header(DynamicObject bill, String target) {
        DynamicObject targetBill = new DynamicObject(Store.type(target));
        bill.values().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection) && !List.of("id", "billno", "billstatus").contains(k)) {
                targetBill.set(k, detach(v));
            }
        });
        return targetBill;
    }
}
