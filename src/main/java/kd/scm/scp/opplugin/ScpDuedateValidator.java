/*
 * Validator that rejects every delivery row whose due date is earlier than its production date,
 * naming the row by its sequence number. preparePropertys loads just the three row fields the
 * check reads.
 */
package kd.scm.scp.opplugin;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 到期日不能早于生产日期
 */
public class ScpDuedateValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.seq");
        propertys.add("materialentry.proddate");
        propertys.add("materialentry.duedate");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("materialentry")) {
                Date prodDate = row.getDate("proddate");
                Date dueDate = row.getDate("duedate");
                // A row with either date missing passes, and equal dates pass because before is
                // strict.
                if (prodDate != null && dueDate != null && dueDate.before(prodDate)) {
                    // Each offending row gets its own message, so one bill can collect several.
                    addErrorMessage(entity, ResManager.loadKDString("第{0}行：“到期日”不能早于“生产日期”。",
                            "ScpDuedateValidator_0", "scm-scp-opplugin", row.getInt("seq")));
                }
            }
        }
    }
}
