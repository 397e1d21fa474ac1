package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额数量联动计算
 */
public class CalDynamic implements ICalDynamic {

    @Override
    public void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex) {
        throw new UnsupportedOperationException("pending: push");
    }

    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        throw new UnsupportedOperationException("pending: push");
    }

    /** Per row: unmatchtaxamount = unmatchqty × taxprice (field names with the entry key's trailing digits). */
    @Override
    public void calEntryUnmatchAmt(DynamicObject bill, String entryKey) {
        calEntryUnmatch(bill, entryKey, "unmatchtaxamount", "taxprice");
    }

    /** Per row: unmatchamount = unmatchqty × price (field names with the entry key's trailing digits). */
    @Override
    public void calEntryUnmatchAmount(DynamicObject bill, String entryKey) {
        calEntryUnmatch(bill, entryKey, "unmatchamount", "price");
    }

    private static void calEntryUnmatch(DynamicObject bill, String entryKey, String amountField, String priceField) {
        String suffix = entryKey.replaceAll(".*?(\\d*)$", "$1");
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            row.set(amountField + suffix, row.getBigDecimal("unmatchqty" + suffix).multiply(row.getBigDecimal(priceField + suffix)));
        }
    }
}
