/*
 * Removes an invoice's entries from the invoice cloud service through the platform's
 * business-service dispatch. It collects the serial numbers of rows that came from the cloud, have
 * not passed the check and carry a serial number, then sends them all in one call.
 */
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import kd.scm.common.invcloud.enums.InvSourceEnum;

/**
 * 发票云
 */
public class InvoiceCloudHelper {

    /** Deletes from the invoice cloud the invoice's entries that came from it and have not passed the check (by invserialnum). */
    public static void deleteInvoice(DynamicObject invoice) {
        List<String> serialNumbers = new ArrayList<>();
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity")) {
            if (InvSourceEnum.INVOICECLOUD.getVal().equals(row.getString("invsource"))
                    && !InvCheckStatusEnum.PASS.getVal().equals(row.getString("invcheckstatus"))
                    && StringUtils.isNotBlank(row.getString("invserialnum"))) {
                serialNumbers.add(row.getString("invserialnum"));
            }
        }
        // No remote call is made when no row qualifies, for example when every cloud row has
        // passed the check.
        if (!serialNumbers.isEmpty()) {
            DispatchServiceHelper.invokeBizService("imc", "rim", "InvoiceCloudService", "deleteInvoice", serialNumbers);
        }
    }
}
