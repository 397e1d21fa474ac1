/*
 * Holds check-mapping rules for reconciliation bills: which source bill types count as deductions,
 * and a check that a bill's deductions do not exceed its actual checked tax-inclusive total.
 * validateDeduction sums both sides through the private sum helper, which skips rows whose status
 * field is E. It gathers one localized message for each failing bill.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 对账映射
 */
public class PurCheckMappingUtils {

    /** The source bill types that are deductions: deduction bill and claim bill. */
    public static Set<String> getDeductBill() {
        // A new set is built on each call, so a caller may change it without affecting any other
        // caller.
        return new HashSet<>(Arrays.asList("pur_deductbill", "pur_claimbill"));
    }

    /** One line per bill whose deductions (deducttaxamount) exceed its actchecktaxamount total; rows in E do not count. */
    public static StringBuilder validateDeduction(List<DynamicObject> bills, String entryKey, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : bills) {
            BigDecimal deduct = sum(bill, "deductentry", "entrystatusde", "deducttaxamount");
            BigDecimal checked = sum(bill, entryKey, "entrystatus" + suffix, "actchecktaxamount");
            // Equal totals pass. Deductions of 100 against 100 checked add nothing, while 100.01
            // against 100 adds a line.
            if (deduct.compareTo(checked) > 0) {
                sb.append(sb.length() > 0 ? "\n" : "").append(ResManager.loadKDString("对账单{0}的扣款金额{1}超过实际对账价税合计{2}。",
                        "PurCheckMappingUtils_0", "scm-common", bill.getString("billno"), deduct.toPlainString(), checked.toPlainString()));
            }
        }
        return sb;
    }

    private static BigDecimal sum(DynamicObject bill, String entryKey, String statusField, String field) {
        return bill.getDynamicObjectCollection(entryKey).stream().filter(r -> !"E".equals(r.getString(statusField)))
                .map(r -> r.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
