package kd.scm.common.util.invoice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关联金额数量回写
 */
public class RelateInvoiceWriteBackUtil {

    public static final String ADD_OP = "add";

    public static final String DEL_OP = "del";

    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> bills, String entityName, String entryKey, String suffix) {
        throw new UnsupportedOperationException("pending: check");
    }

    public static StringBuilder checkRelateTaxAmount(List<DynamicObject> invoices) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static void getDeleteEntrySrcEntryIds(DynamicObject[] bills, Map<String, Set<String>> srcEntryIdMap, Map<String, Set<String>> deductEntryIdMap, Map<String, Set<String>> claimSrcBillIdMap, String entryKey, String suffix) {
        throw new UnsupportedOperationException("pending: check");
    }

    public static void getDeleteEntrySrcEntryIds(DynamicObject[] invoices, Set<Long> checkDeductEntryIds) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static void writeBackCheckRelateAmtAndQty(String entryKey, List<DynamicObject> bills, Map<String, Set<String>> srcEntryIdMap, Map<String, Set<String>> srcBillIdMap, Map<String, Set<String>> deductEntryIdMap, String op) {
        throw new UnsupportedOperationException("pending: check");
    }

    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, String op, String from) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static void writeBackInvoiceRelateAmtAndQty(List<DynamicObject> invoices, Map<String, Set<String>> srcEntryIdMap, Map<String, Set<String>> deductEntryIdMap, Map<String, Set<String>> claimSrcBillIdMap, String op) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static void writeBackCheckDeductentry(DynamicObject[] invoices, Set<Long> checkDeductEntryIds, String op) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static void writeBackCheckSumInvAmtAndQty(DynamicObject[] invoices, Set<Long> entryIds, String suffix, String entryKey) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
