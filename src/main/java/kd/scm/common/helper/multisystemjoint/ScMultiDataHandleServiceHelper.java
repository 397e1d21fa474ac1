/*
 * Creates or removes module consumption bills (scp_moduleconsume) for shipping bills in
 * multi-system joint scenes. The delete scene removes every consumption bill whose srcbillid is
 * one of the given bills. Any other scene builds one unconfirmed consumption bill per bill,
 * numbered by the code rule for the bill's organisation, copies each sub-entry row into it, and
 * saves them all in one call. Both paths report success with no message.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;

/**
 * 多系统协同数据处理
 */
public class ScMultiDataHandleServiceHelper {

    private static final String MODULE_CONSUME = "scp_moduleconsume";
    /**
     * These fields are copied unchanged from each sub-entry row to a consumption row, so any name
     * added here must exist on both.
     */
    private static final String[] CONSUME_FIELDS = {"subsrcbillid", "subsrcbillentryid", "curconsumesubqty", "curconsumesubbaseqty"};

    /** 手动场景：manualcreatemoduleconsume 按发货单生成未确认的模块消耗单，manualdeletemoduleconsume 删除其关联的消耗单 */
    public static ScDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> bills, Map<String, String> customParam) {
        // Any other scene name, not only the create one, falls through to creation.
        if ("manualdeletemoduleconsume".equals(scene)) {
            Object[] ids = bills.stream().map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(MODULE_CONSUME, new QFilter("srcbillid", "in", ids).toArray());
            return new ScDataHandleResult(true, null);
        }
        List<DynamicObject> consumes = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject consume = BusinessDataServiceHelper.newDynamicObject(MODULE_CONSUME);
            consume.set("billno", CodeRuleServiceHelper.getNumber(MODULE_CONSUME, consume, bill.getString("org_id")));
            consume.set("srcbillid", bill.getPkValue());
            consume.set("srcbillno", bill.getString("billno"));
            consume.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
            DynamicObjectCollection entries = consume.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                    // Rows are flattened. A bill with two material rows holding 3 and 1
                    // sub-entries gives a consumption bill with 4 rows.
                    DynamicObject entry = entries.addNew();
                    for (String field : CONSUME_FIELDS) {
                        entry.set(field, sub.get(field));
                    }
                }
            }
            consumes.add(consume);
        }
        SaveServiceHelper.save(consumes.toArray(new DynamicObject[0]));
        return new ScDataHandleResult(true, null);
    }
}
