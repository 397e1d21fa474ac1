/*
 * Validates invoices before an operation and cancels it when any goods row has a zero quantity,
 * collecting one message line per offending row across all the invoices.
 */
package kd.scm.common.util.invoice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 发票
 */
public class PurInvoiceUtil {

    /** Cancels the operation when a goods row (source not a deduction bill) has no qty1, naming bill and seq. */
    public static void checkGoodsLineQuantity(BeforeOperationArgs e, DynamicObject[] invoices) {
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        StringBuilder sb = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection rows = invoice.getDynamicObjectCollection("entryentity1");
            for (int i = 0; i < rows.size(); i++) {
                // Rows whose source type is a deduction bill are exempt; only zero is rejected, so
                // negative quantities pass.
                if (!deductBills.contains(rows.get(i).getString("srcbilltype1")) && rows.get(i).getBigDecimal("qty1").signum() == 0) {
                    // Seq is 1-based: the second row of invoice A is reported as row 2. Lines are
                    // joined by newline.
                    sb.append(sb.length() > 0 ? "\n" : "").append(ResManager.loadKDString("发票{0}第{1}行：商品行的数量不能为0。",
                            "PurInvoiceUtil_0", "scm-common", invoice.getString("billno"), i + 1));
                }
            }
        }
        if (sb.length() > 0) {
            e.setCancel(true);
            e.setCancelMessage(sb.toString());
        }
    }
}
