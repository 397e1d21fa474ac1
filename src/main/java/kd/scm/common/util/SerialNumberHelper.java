/*
 * Keeps serial number master files (bd_snmainfile) in step with shipping bills (scp_saloutstock).
 * handleSnMainFile maps each material row id to its material and reads the serial numbers recorded
 * against those rows in sbs_billsnrelation. For unaudit it deletes the matching master files; for
 * any other operation it builds and saves new ones. isEnableSerial reads the switch on material
 * inventory information.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 序列号
 */
public class SerialNumberHelper {

    /** 物料库存信息是否启用序列号管理 */
    public static boolean isEnableSerial(DynamicObject materialInventory) {
        // A missing inventory record counts as not enabled.
        return materialInventory != null && materialInventory.getBoolean("enableserial");
    }

    /** 审核时按单据行已录入的序列号（sbs_billsnrelation）生成序列号主档，反审核时删除；操作已取消时不处理 */
    public static void handleSnMainFile(BeforeOperationArgs e) {
        if (e.isCancel()) {
            return;
        }
        Map<Long, DynamicObject> entryMaterials = new HashMap<>(16);
        for (DynamicObject bill : e.getDataEntities()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // Rows are keyed by row id across all bills, so one map serves the lookup for
                // every serial number row.
                entryMaterials.put(row.getLong("id"), row.getDynamicObject("material"));
            }
        }
        QFilter filter = new QFilter("entryid", "in", entryMaterials.keySet())
                .and("billtype", "=", "scp_saloutstock").and("entrykey", "=", "materialentry");
        boolean unaudit = "unaudit".equals(e.getOperationKey());
        List<DynamicObject> mainFiles = new ArrayList<>(16);
        for (DynamicObject sn : QueryServiceHelper.query("sbs_billsnrelation", "entryid,entryentity.snnumber snnumber",
                filter.toArray())) {
            DynamicObject material = entryMaterials.get(sn.getLong("entryid"));
            if (unaudit) {
                DeleteServiceHelper.delete("bd_snmainfile", new QFilter("number", "=", sn.getString("snnumber"))
                        .and("material", "=", material == null ? 0L : material.getPkValue()).toArray());
                continue;
            }
            DynamicObject mainFile = BusinessDataServiceHelper.newDynamicObject("bd_snmainfile");
            mainFile.set("number", sn.getString("snnumber"));
            mainFile.set("material", material);
            mainFiles.add(mainFile);
        }
        SaveServiceHelper.save(mainFiles.toArray(new DynamicObject[0]));
    }
}
