/*
 * Scenario tests for the save, submit, cancel and delete plug-ins of the check bill (scp_check).
 * Every run starts from one receipt with row 11 (basic qty 10, tax amount 100) and row 12 (5, 50).
 * The tests read back the related check quantities and amounts written onto the receipts,
 * deduction bills, claim bills and the order check.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class CheckBillTest {

    /**
     * relateinvqty is the quantity already invoiced on each receipt row; for example, row 12 with
     * 5 and 1 invoiced leaves 4 for the submit test.
     */
    private static final String RECEIPT = "im_purinbill: [{id: 1, billentry: [{id: 11, basicqty: 10, relateinvqty: 6, taxamount: 100},"
            + " {id: 12, basicqty: 5, relateinvqty: 1, taxamount: 50}]}], ";

    /** Runs one operation of scp_check with the plug-in bound as the platform binds it. */
    private static JsonNode run(String data, String key, String plugin, String rest) {
        // RECEIPT is always put in front of the data, and rest supplies the ids, bills or
        // variables for the operation.
        return Run.scenario("{data: {" + RECEIPT + data + "}, operation: {entity: 'scp_check', key: '" + key + "', plugins: ['kd.scm.scp.opplugin."
                + plugin + "'], " + rest + "}}");
    }

    /** The values at the paths, numbers without trailing zeros, joined by spaces. */
    private static String row(long id, String src, int qty, int taxAmount, String more) {
        // Builds one check row as JSON text: seq is the last digit of the id, the source is always
        // an im_purinbill row, and more is appended as is, so it must start with a comma when not
        // empty.
        return "{id: " + id + ", seq: " + id % 10 + ", srcbilltype1: 'im_purinbill', srcentryid1: '" + src + "', qty1: " + qty
                + ", taxamount1: " + taxAmount + ", pobillno1: 'PO-1'" + more + "}";
    }

    /**
     * CK-1 is audited, with rows on receipt rows 11 and 12 and a deduction of 1 at 5 from claim
     * bill 3. CK-2 is a draft with 3 at 30 on row 11 and a deduction of 2 at 6 from the same
     * claim. Order check PO-1 starts with one stale row.
     */
    private static final String TWO_BILLS = "pur_claimbill: [{id: 3}], pur_ordercheck: [{id: 9, billno: 'PO-1', entryentity: [{id: 91, qty: 99}]}],"
            + " scp_check: [{id: 100, billno: 'CK-1', billstatus: 'C', entryentity1: [" + row(101, "11", 4, 40, "") + ", "
            + row(102, "12", 1, 10, "") + "], deductentry: [{id: 105, srcbilltypede: 'pur_claimbill', srcbillidde: 3, qtyde: 1, deducttaxamount: 5}]},"
            + " {id: 200, billno: 'CK-2', billstatus: 'A', entryentity1: [" + row(201, "11", 3, 30, "") + "],"
            + " deductentry: [{id: 205, srcbilltypede: 'pur_claimbill', srcbillidde: 3, qtyde: 2, deducttaxamount: 6}]}]";

    @Test
    void saveSumsTheCheckRowsOnEachReceiptRowAndRecomputesTheRowsRemoved() {
        // CK-2 sets row 201 to qty 2 with unmatched qty 3, tax price 10 and price 8.5, giving the
        // 30 and 25.5 checked below, and swaps its deduction for one from deduct bill 2. CK-1
        // keeps only row 101 and drops its deduction.
        JsonNode out = run("pur_deductbill: [{id: 2, billentry: [{id: 21}]}], " + TWO_BILLS, "save", "ScpCheckBillSaveOp",
                "bills: [{id: 200, entryentity1: [{id: 201, qty1: 2, unmatchqty1: 3, taxprice1: 10, price1: 8.5}],"
                + " deductentry: [{srcbilltypede: 'pur_deductbill', srcentryidde: '21', qtyde: 1, deducttaxamount: 12}]},"
                + " {id: 100, entryentity1: [{id: 101}], deductentry: []}]");
        String r = "/store/im_purinbill/0/billentry/";
        // Receipt row 11 sums 4 + 2 = 6 with tax 40 + 30 = 70, because row 201 keeps its tax
        // amount of 30. Row 12 and claim 3 drop to zero once their rows are gone, and deduct row
        // 21 takes 1 at 12.
        assertEquals("true 6 70 0 0 1 12 0 0", Run.values(out, "/success", r + "0/relatecheckqty", r + "0/relatechecktaxamount",
                r + "1/relatecheckqty", r + "1/relatechecktaxamount", "/store/pur_deductbill/0/billentry/0/relatecheckqty",
                "/store/pur_deductbill/0/billentry/0/relatechecktaxamount", "/store/pur_claimbill/0/relatecheckqty",
                "/store/pur_claimbill/0/relatechecktaxamount"));
        // unmatched amounts from the unmatched qty; the order check rebuilt, its totals from the audited bill only
        assertEquals("30 25.5 CK-1 4 CK-2 2 30 4 40", Run.values(out, "/store/scp_check/1/entryentity1/0/unmatchtaxamount1",
                "/store/scp_check/1/entryentity1/0/unmatchamount1", "/store/pur_ordercheck/0/entryentity/0/checkbillno",
                "/store/pur_ordercheck/0/entryentity/0/qty", "/store/pur_ordercheck/0/entryentity/1/checkbillno",
                "/store/pur_ordercheck/0/entryentity/1/qty", "/store/pur_ordercheck/0/entryentity/1/taxamount",
                "/store/pur_ordercheck/0/checkqty", "/store/pur_ordercheck/0/checktaxamount"));
    }

    @Test
    void saveBeyondTheReceiptTaxAmountNamesEachRowOnIt() {
        // CK-1 already holds 4 at 40 on receipt row 11 plus a voided row at 10. The new CK-2 adds
        // 5 at 50 on row 12, and 3 at 30 and 3 at 31 on row 11.
        JsonNode out = run("scp_check: [{id: 100, billno: 'CK-1', entryentity1: [" + row(101, "11", 4, 40, "") + ", "
                + row(102, "11", 1, 10, ", entrystatus1: 'E'") + "]}]", "save", "ScpCheckBillSaveOp",
                "bills: [{billno: 'CK-2', entryentity1: [" + row(0, "12", 5, 50, "") + ", " + row(0, "11", 3, 30, "") + ", "
                + row(0, "11", 3, 31, "") + "]}]");
        // On row 11 the total is 40 + 30 + 31 = 101, over 100, so both new rows are named in one
        // message while the voided 10 is not counted; row 12's 50 fits.
        assertEquals(List.of("CK-2: 单据CK-2第2行：关联价税合计101超过源单价税合计100。\n单据CK-2第3行：关联价税合计101超过源单价税合计100。"),
                Run.messages(out));
        // The failed save stores nothing new, so only CK-1 remains.
        assertEquals("false 1", Run.values(out, "/success") + " " + out.at("/store/scp_check").size());
    }

    @Test
    void submitWarnsOfEachChangedInvoiceableQtyAndTakesTheUnmatchedQtyOfARowFromTheOption() {
        // Row 103 has business type OM2, which is listed in pmombiztypes, and its invoiceable
        // quantity comes out as the basic qty 2 of row 31 in im_mdc_omcmplinbill. The variables
        // map row id 101 to unmatched qty 3.
        JsonNode out = run("scp_sysparam: [{number: 'pmombiztypes', value: 'OM1,OM2'}], im_mdc_omcmplinbill: [{id: 3, billentry: [{id: 31, basicqty: 2}]}],"
                + " scp_check: [{id: 100, billno: 'CK-1', entryentity1: [" + row(101, "11", 4, 40, ", unmatchqty1: 4, taxprice1: 10") + ", "
                + row(102, "12", 5, 50, ", unmatchqty1: 5") + ", " + row(103, "31", 1, 10, ", unmatchqty1: 1, businesstype_in1: {id: 5, number: 'OM2'}")
                + "]}]", "submit", "ScpCheckSubmitOp",
                "type: 'submit', ids: [100], variables: {'101': '3'}");
        // Row 2 changes because receipt row 12 has 5 - 1 = 4 left to invoice; row 1 already holds
        // 10 - 6 = 4 and gets no message.
        assertEquals(List.of("CK-1: 第2行“可开票数量”已从5变成4。", "CK-1: 第3行“可开票数量”已从1变成2。"), Run.messages(out));
        // Row 1 then takes 3 from the variable, giving an unmatched tax amount of 3 × 10 = 30; the
        // bill moves to status B.
        assertEquals("true B 3 30 4", Run.values(out, "/success", "/store/scp_check/0/billstatus", "/store/scp_check/0/entryentity1/0/unmatchqty1",
                "/store/scp_check/0/entryentity1/0/unmatchtaxamount1", "/store/im_purinbill/0/billentry/0/relatecheckqty"));
    }

    @Test
    void submitRefusesDeductionsBeyondTheCheckedAmount() {
        // CK-1 deducts 41 against an actual checked amount of 40, since the voided row's 30 and
        // the voided deduction's 9 are left out. CK-0 has no deductions and passes.
        JsonNode out = run("scp_check: [{id: 99, billno: 'CK-0', entryentity1: [" + row(91, "12", 1, 10, ", actchecktaxamount: 10, unmatchqty1: 4") + "]},"
                + " {id: 100, billno: 'CK-1', entryentity1: [" + row(101, "11", 4, 40, ", actchecktaxamount: 40, unmatchqty1: 4") + ", "
                + row(102, "12", 1, 10, ", actchecktaxamount: 30, entrystatus1: 'E', unmatchqty1: 4") + "],"
                + " deductentry: [{deducttaxamount: 41}, {deducttaxamount: 9, entrystatusde: 'E'}]}]",
                "submit", "ScpCheckSubmitOp", "type: 'submit', ids: [99, 100]");
        assertEquals(List.of("CK-1: 对账单CK-1的扣款金额41超过实际对账价税合计40。"), Run.messages(out));
    }

    @Test
    void cancelRecomputesTheReceiptRowWithoutTheCancelledRow() {
        // Cancelling marks row 101 as voided while row 102 stays.
        JsonNode out = run(TWO_BILLS, "cancelbiz", "ScpCheckCancelbizOp", "bills: [{id: 100, entryentity1: [{id: 101, entrystatus1: 'E'}, {id: 102}]}]");
        // Row 11 keeps only CK-2's 3 at 30, and row 12 keeps CK-1's 1 at 10. Claim 3 still sums
        // both deductions, 1 + 2 = 3 at 5 + 6 = 11.
        assertEquals("true 3 30 1 10 3 11", Run.values(out, "/success", "/store/im_purinbill/0/billentry/0/relatecheckqty",
                "/store/im_purinbill/0/billentry/0/relatechecktaxamount", "/store/im_purinbill/0/billentry/1/relatecheckqty",
                "/store/im_purinbill/0/billentry/1/relatechecktaxamount", "/store/pur_claimbill/0/relatecheckqty",
                "/store/pur_claimbill/0/relatechecktaxamount"));
    }

    @Test
    void deleteRecomputesWithoutTheDeletedBillAndRefreshesTheOrderCheck() {
        JsonNode out = run(TWO_BILLS, "delete", "ScpCheckBillDeletePlugin", "ids: [200]");
        // Without CK-2, row 11 keeps CK-1's 4 at 40 and claim 3 keeps 1 at 5. The order check
        // totals 5 at 50 from rows 101 and 102, and one scp_check bill remains.
        assertEquals("true 4 40 1 5 5 50 1", Run.values(out, "/success", "/store/im_purinbill/0/billentry/0/relatecheckqty",
                "/store/im_purinbill/0/billentry/0/relatechecktaxamount", "/store/pur_claimbill/0/relatecheckqty",
                "/store/pur_claimbill/0/relatechecktaxamount", "/store/pur_ordercheck/0/checkqty", "/store/pur_ordercheck/0/checktaxamount")
                + " " + out.at("/store/scp_check").size());
    }
}
