/*
 * Recomputes a bill entry row's amount, tax amount and tax when its qty or taxamount changes, and
 * totals entry fields into header fields. proChanged touches one row while calSum reads every row,
 * so a caller that wants the header in step calls calSum after proChanged. The two unmatch methods
 * share one helper that appends the entry key's trailing digits to every field name, so one
 * routine serves entries such as entryentity and entryentity1.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额数量联动计算
 */
public class CalDynamic implements ICalDynamic {

    /** After a row's qty or taxamount changed: its amount, taxamount and tax follow (2 decimals, half up). */
    @Override
    public void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex) {
        DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
        BigDecimal amount;
        BigDecimal taxAmount;
        if ("qty".equals(field)) {
            // e.g. qty 3, price 10.005 gives 30.015, rounded to 30.02; priceandtax 11.3 gives
            // taxamount 33.90, and tax then becomes 3.88.
            amount = scale(row.getBigDecimal("qty").multiply(row.getBigDecimal("price")));
            taxAmount = scale(row.getBigDecimal("qty").multiply(row.getBigDecimal("priceandtax")));
            row.set("taxamount", taxAmount);
        } else if ("taxamount".equals(field)) {
            taxAmount = row.getBigDecimal("taxamount");
            // taxrate is a percentage: 13 becomes 0.13, so rate is 1.13; taxamount 113.00 then
            // gives amount 100.00 and tax 13.00.
            BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").movePointLeft(2));
            amount = taxAmount.divide(rate, 2, RoundingMode.HALF_UP);
        } else {
            // Any other field leaves the row untouched.
            return;
        }
        row.set("amount", amount);
        row.set("tax", taxAmount.subtract(amount));
    }

    /** Header sumqty, sumamount, sumtaxamount and sumtax: the totals of the rows. */
    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        for (String field : new String[] {"qty", "amount", "taxamount", "tax"}) {
            BigDecimal sum = BigDecimal.ZERO;
            // An empty entry leaves each total at zero.
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                sum = sum.add(row.getBigDecimal(field));
            }
            bill.set("sum" + field, sum);
        }
    }

    private static BigDecimal scale(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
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
        // The lazy prefix lets \d*$ take all trailing digits: entryentity1 gives 1, entry12 gives
        // 12, and a key ending in a letter adds nothing to the field names.
        String suffix = entryKey.replaceAll(".*?(\\d*)$", "$1");
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // The product keeps its full scale; it is not rounded to two places as in proChanged.
            row.set(amountField + suffix, row.getBigDecimal("unmatchqty" + suffix).multiply(row.getBigDecimal(priceField + suffix)));
        }
    }
}
