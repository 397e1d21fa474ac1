/*
 * Validator that refuses delivery rows whose purchase order is not confirmed, meaning cfmstatus is
 * other than B. It gathers the order line ids of all bills in the batch and runs one query on
 * pur_order to map each line to its order number and status. It then checks every row against that
 * map, so the database is read once per validation.
 */
package kd.scm.scp.opplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SaloutUtil;

/**
 * 发货行对应采购订单须已确认
 */
public class ScpOrderCfmStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.seq");
        propertys.add("materialentry.qty");
        propertys.add("materialentry.poentryid");
        return propertys;
    }

    @Override
    public void validate() {
        // The bills are unwrapped into a plain array because SaloutUtil takes a DynamicObject
        // array.
        DynamicObject[] bills = new DynamicObject[dataEntities.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = dataEntities[i].getDataEntity();
        }
        // 订单行 -> 订单（编号、确认状态）
        QFilter filter = new QFilter("materialentry.poentryid", "in", SaloutUtil.getPoEntryIdQtyMap(bills).keySet());
        Map<String, DynamicObject> orders = new HashMap<>(16);
        for (DynamicObject line : QueryServiceHelper.query("pur_order",
                "billno, cfmstatus, materialentry.poentryid poentryid", filter.toArray())) {
            // The query returns one row per order line, so the map holds one order per line id.
            orders.put(line.getString("poentryid"), line);
        }
        for (ExtendedDataEntity entity : dataEntities) {
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("materialentry")) {
                DynamicObject order = orders.get(row.getString("poentryid"));
                // A row without poentryid, or whose order line is not found, gets no error; only a
                // found order outside status B fails.
                if (order != null && !"B".equals(order.getString("cfmstatus"))) {
                    addErrorMessage(entity, ResManager.loadKDString("第{0}行：采购订单{1}未确认，不能发货。",
                            "ScpOrderCfmStatusValidator_0", "scm-scp-opplugin", row.getInt("seq"), order.getString("billno")));
                }
            }
        }
    }
}
