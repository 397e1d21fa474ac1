/*
 * Works out an invoice's deduction total and payable amount from its deduction rows and goods
 * rows. deductBills names the source bill types whose invoice rows count as deductions rather than
 * goods.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票扣款计算
 */
public class PurInvoiceDeductionCalHelper {

    /**
     * deductamount: the deduction rows' deducttaxamount plus the taxamount1 of the rows from
     * deduction bills; payamount: the other rows' taxamount1 less it. Rows in E do not count.
     */
    public static void calDeduction(DynamicObject invoice, Set<String> deductBills) {
        BigDecimal deduct = BigDecimal.ZERO;
        BigDecimal goods = BigDecimal.ZERO;
        for (DynamicObject row : invoice.getDynamicObjectCollection("deductentry")) {
            if (!"E".equals(row.getString("entrystatusde"))) {
                deduct = deduct.add(row.getBigDecimal("deducttaxamount"));
            }
        }
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
            if (!"E".equals(row.getString("entrystatus1"))) {
                if (deductBills.contains(row.getString("srcbilltype1"))) {
                    deduct = deduct.add(row.getBigDecimal("taxamount1"));
                } else {
                    goods = goods.add(row.getBigDecimal("taxamount1"));
                }
            }
        }
        invoice.set("deductamount", deduct);
        // e.g. deduction rows of 30, a deduction-bill row of 20 and goods rows of 1000 give
        // deductamount 50 and payamount 950. Empty entries give zero for both.
        invoice.set("payamount", goods.subtract(deduct));
    }
}
