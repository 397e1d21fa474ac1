/*
 * Decides for each bill whether unaudit is allowed, based on its logistics status and its
 * organization's auto-receipt settings. Status D always fails. Status E fails only when the
 * organization uses neither automatic receipt nor automatic receipt notices. Statuses F and G fail
 * as already stocked, H fails as rejected, and any other status passes. The auto-receipt lookup
 * runs for every bill before its status is checked.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpAutoStockBillHelper;

// 撤销时按物流状态校验单据是否允许撤销
public class ScpBillUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            Boolean isAutoReceive = getIsAutoReceive(bill.getDynamicObject("org"));
            String logstatus = bill.getString("logstatus");

            // For status E the error is raised only when isAutoReceive is false, so an
            // organization with either automatic setting can still unaudit such a bill.
            if ("D".equals(logstatus) || ("E".equals(logstatus) && !isAutoReceive)) {

                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("单据已收货，不允许撤销。", //
                                "ScpBillUnauditValidator_1", "scm-scp-opplugin", new Object[0]));
            }

            if ("F".equals(logstatus) || "G".equals(logstatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("单据已入库，不允许撤销。", //
                                "ScpBillUnauditValidator_2", "scm-scp-opplugin", new Object[0]));
            }
            if ("H".equals(logstatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("单据已拒收，不允许撤销。", //
                                "ScpBillUnauditValidator_0", "scm-scp-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 组织是否启用自动收货或自动生成收货通知。
     */
    private Boolean getIsAutoReceive(DynamicObject org) {
        Collection<Long> unitOrgIds = new HashSet<>(16);
        unitOrgIds.add(org.getLong("id"));
        Map<Long, Boolean> autoReceiptBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // The map holds a single organization, so allMatch is true when that organization's flag
        // is true; if the helper returns an empty map, allMatch also yields true.
        Boolean isAutoReceive = autoReceiptBill.values().stream().allMatch((row) -> row == true);
        Map<Long, Boolean> autoReceiptNoticeBill =
                ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        Boolean isAutoReceiptNoticeBill = autoReceiptNoticeBill.values().stream().allMatch((row) -> row == true);

        // Either setting alone is enough to treat the organization as auto-receiving.
        return isAutoReceive || isAutoReceiptNoticeBill;
    }

}
