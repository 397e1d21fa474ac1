/*
 * Validator that requires a production date and a due date on every row whose material inventory
 * record has shelf-life management enabled, and reports each failing row by sequence number.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 启用保质期管理的物料须录入生产日期和到期日
 */
public class ShelfLifeDateValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.seq");
        // The whole materialinventory reference is loaded because the check reads its
        // enableshelflifemgr flag.
        propertys.add("materialentry.materialinventory");
        propertys.add("materialentry.proddate");
        propertys.add("materialentry.duedate");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("materialentry")) {
                DynamicObject inventory = row.getDynamicObject("materialinventory");
                // Rows without a material inventory record, or with the flag off, are not checked;
                // one missing date out of the two is enough to fail.
                if (inventory != null && inventory.getBoolean("enableshelflifemgr")
                        && (row.get("proddate") == null || row.get("duedate") == null)) {
                    addErrorMessage(entity, ResManager.loadKDString("第{0}行：物料启用保质期管理，请录入“生产日期”和“到期日”。",
                            "ShelfLifeDateValidator_0", "scm-scp-opplugin", row.getInt("seq")));
                }
            }
        }
    }
}
