/*
 * Recomputes the invoiced totals of the invoices' order lines by delegating to
 * RelateInvoiceWriteBackUtil.
 */
package kd.scm.common.util.invoice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票回写订单
 */
public class ScpWriteBackUtil {

    public static final String DEL_OP = "del";

    public static final boolean UN_NEED_CLEAN_DATA = false;

    /** The invoiced totals of the invoices' order lines recomputed; with DEL_OP the rows in entryIds are left out. */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, Set<Long> entryIds, String op, boolean needCleanData) {
        // No invoice is left out by id; with DEL_OP only the given row ids are, e.g. rows 101 and
        // 102 as "101" and "102".
        RelateInvoiceWriteBackUtil.writeBackOrderInvoiced(invoices, Set.of(),
                DEL_OP.equals(op) ? RelateInvoiceWriteBackUtil.texts(entryIds) : Set.of());
    }
}
