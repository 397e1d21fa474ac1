package kd.scm.common.util.invoice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票扣款计算
 */
public class PurInvoiceDeductionCalHelper {

    public static void calDeduction(DynamicObject invoice, Set<String> deductBills) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
