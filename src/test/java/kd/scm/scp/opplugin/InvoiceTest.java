/*
 * Runs invoice save, submit, delete and the two cancel operations over one shared data set. It
 * checks how each one writes invoiced quantities and tax amounts back to the order lines, receipt
 * row 11, deduction row 21, claim 3 and check bill CK-1, and which refusals it raises. DATA's %s
 * sets whether payable AP-2, paid by row 302, is written off; runWith fills it, and run always
 * passes true. Invoice 300 is read back from the pur_invoice table of the store.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class InvoiceTest {

    /** Invoice 300 on check bill CK-1: two rows on receipt row 11 (order lines 501 and 503), a row from a deduction bill, a claim and a deduction row. */
    private static final String DATA = """
        pur_order: [{id: 1, materialentry: [{id: 51, poentryid: '501', suminvqty: 9}, {id: 52, poentryid: '502'},
          {id: 53, poentryid: '503', suminvqty: 2, suminvtaxamount: 20}]}],
        im_purinbill: [{id: 2, billentry: [{id: 11, taxamount: 100}, {id: 12, taxamount: 50}]}],
        pur_deductbill: [{id: 4, billentry: [{id: 21, taxamount: 7, relateinvtaxamount: 7}]}], pur_claimbill: [{id: 3}],
        ap_finapbill: [{billno: 'AP-1', hadwrittenoff: true}, {billno: 'AP-2', hadwrittenoff: %s}],
        mal_statdata: [{id: 801}, {id: 802}, {id: 803}], rim_invoice: [{invserialnum: 'S1'}, {invserialnum: 'S2'}, {invserialnum: 'S3'}],
        scp_check: [{id: 100, billno: 'CK-1', materialentry: [{id: 111, invoiceid: 'K1'}, {id: 112, invoiceid: 'K9'}],
          entryentity1: [{id: 101, srcentryid1: '11', poentryid1: '501', invoiceid1: 'K1', suminvqty1: 6}],
          entryentity2: [{id: 121, invoiceid2: 'K1'}, {id: 122, invoiceid2: 'K9'}, {id: 123, invoiceid2: 'K1'}], deductentry: [{id: 105, invoicebound: true}, {id: 106, invoicebound: true}]}],
        scp_invoice: [{id: 300, billno: 'INV-1(已打回)', invoiceid: 'K1', checkbillno: 'CK-1', tobedelmalstatdataid: '803',
          entryentity: [{id: 311, invsource: '2', invcheckstatus: '0', invserialnum: 'S1', invcode: 'C1'},
            {id: 312, invsource: '2', invcheckstatus: '1', invserialnum: 'S2', invcode: 'C2'},
            {id: 313, invsource: '1', invserialnum: 'S3', invoicetype: {id: 26, number: '26'}}],
          entryentity1: [
            {id: 301, srcbilltype1: 'im_purinbill', srcentryid1: '11', poentryid1: '501', qty1: 4, taxamount1: 40, checkbillno1: 'CK-1',
             malstatdataid1: '801', entrypaybillno: 'AP-1', entrypaytype: '1'},
            {id: 302, srcbilltype1: 'im_purinbill', srcentryid1: '11', poentryid1: '503', qty1: 2, taxamount1: 20, checkbillno1: 'CK-1',
             malstatdataid1: '802', entrypaybillno: 'AP-2', entrypaytype: '1'},
            {id: 303, srcbilltype1: 'pur_deductbill', srcentryid1: '21', qty1: 0, taxamount1: -3}],
          deductentry: [{id: 305, srcbilltypede: 'pur_claimbill', srcbillidde: 3, qtyde: 1, deducttaxamount: 5, upstreamentryidde: '105'},
            {id: 306, srcbilltypede: 'pur_deductbill', srcentryidde: '21', qtyde: 1, deducttaxamount: 7, upstreamentryidde: '106'}]}]""";

    /**
     * JSON-pointer prefixes into the store for order 1's lines, receipt row 11, deduction row 21,
     * claim 3, CK-1 and invoice 300.
     */
    private static final String ORDER = "/store/pur_order/0/materialentry/";
    private static final String RECEIPT = "/store/im_purinbill/0/billentry/0/";
    private static final String DEDUCT_ROW = "/store/pur_deductbill/0/billentry/0/";
    private static final String CLAIM = "/store/pur_claimbill/0/";
    private static final String CHECK = "/store/scp_check/0/";
    private static final String INVOICE = "/store/pur_invoice/0/";

    /**
     * run is runWith with AP-2 written off, the case where no payable blocks a cancel.
     */
    private static JsonNode run(String key, String plugins, String rest) {
        return runWith(true, key, plugins, rest);
    }

    /** Runs an operation of scp_invoice with the plug-ins (and validators) bound as the platform binds them. */
    private static JsonNode runWith(boolean writtenOff, String key, String plugins, String rest) {
        // replaceAll turns every word in plugins into a quoted class name under
        // kd.scm.scp.opplugin, so "ScpInvoiceDeleteOp, ScpInvoiceCloudDeleteOp" becomes two list
        // entries. rest supplies type, validators, bills, ids or variables.
        return Run.scenario("{data: {" + DATA.formatted(writtenOff) + "}, operation: {entity: 'scp_invoice', key: '" + key + "', plugins: ["
                + plugins.replaceAll("(\\w+)", "'kd.scm.scp.opplugin.$1'") + "], " + rest + "}}");
    }

    @Test
    void saveWritesTheInvoicedTotalsAndReleasesWhatTheRemovedRowsHeld() {
        JsonNode out = run("save", "ScpInvoiceSaveOp", "type: 'save', validators: ['kd.scm.scp.opplugin.ScpInvoiceInvCodeValidator'],"
                + " bills: [{id: 300, entryentity1: [{id: 301}, {id: 303}], deductentry: [{id: 305}]}, {billno: 'INV-2', entryentity: [{invcode: 'C9'}],"
                + " entryentity1: [{srcbilltype1: 'im_purinbill', srcentryid1: '12', poentryid1: '502', qty1: 5, taxamount1: 50}]}]");
        // the order lines and the receipt row without the removed row 302; deduction bill row 21 from row 303 (removed deduction row 306 gone)
        assertEquals("true 4 40 5 50 0 0 4 40 0 -3 1 5 true false 803,802", Run.values(out, "/success", ORDER + "0/suminvqty",
                ORDER + "0/suminvtaxamount", ORDER + "1/suminvqty", ORDER + "1/suminvtaxamount", ORDER + "2/suminvqty",
                ORDER + "2/suminvtaxamount", RECEIPT + "relateinvqty",
                RECEIPT + "relateinvtaxamount", DEDUCT_ROW + "relateinvqty", DEDUCT_ROW + "relateinvtaxamount", CLAIM + "relateinvqty",
                CLAIM + "relateinvtaxamount", CHECK + "deductentry/0/invoicebound", CHECK + "deductentry/1/invoicebound",
                INVOICE + "tobedelmalstatdataid"));
    }

    @Test
    void saveRefusesTaxAmountsBeyondTheSourceGoodsLinesWithoutQtyAndMissingInvoiceCodes() {
        // INV-2 row 1 adds 41 on receipt row 11, which already holds 40 from row 301 and 20 from
        // row 302, so 101 exceeds the row's 100. INV-2 row 2 has a blank code with invoice type
        // 01. INV-3's receipt row with qty 0 is refused while its claim row with qty 0 is not, and
        // that message carries a null bill prefix.
        JsonNode out = run("save", "ScpInvoiceSaveOp", "type: 'save', validators: ['kd.scm.scp.opplugin.ScpInvoiceInvCodeValidator'],"
                + " bills: [{billno: 'INV-3', entryentity1: [{srcbilltype1: 'pur_claimbill', qty1: 0}, {srcbilltype1: 'im_purinbill', srcentryid1: '12', qty1: 0}]},"
                + " {billno: 'INV-2', entryentity: [{invcode: 'C9'}, {invcode: ' ', invoicetype: {id: 1, number: '01'}}],"
                + " entryentity1: [{srcbilltype1: 'im_purinbill', srcentryid1: '11', qty1: 5, taxamount1: 41}]}]");
        assertEquals(List.of("INV-2: 开票单INV-2第2行，请填写发票代码。", "INV-2: 单据INV-2第1行：关联价税合计101超过源单价税合计100。",
                "null: 发票INV-3第2行：商品行的数量不能为0。"), Run.messages(out));
        // Neither bill is stored, so only invoice 300 remains.
        assertEquals(1, out.at("/store/pur_invoice").size());
    }

    @Test
    void submitDropsTheReturnedMarkAndReleasesTheRemovedDeductionRow() {
        // Submit keeps deduction row 305 and drops 306.
        JsonNode out = run("submit", "ScpInvoiceSubmitOp", "type: 'submit', bills: [{id: 300, deductentry: [{id: 305}]}]");
        // The returned mark is cut from INV-1, which moves to B. Receipt row 11 gets 6/60 from
        // rows 301 and 302, and deduction row 21 keeps only row 303's 0/-3, with 306's 7 released,
        // so CK-1 deduction row 106 is unbound.
        assertEquals("true INV-1 B 6 60 0 -3 true false", Run.values(out, "/success", INVOICE + "billno", INVOICE + "billstatus",
                RECEIPT + "relateinvqty", RECEIPT + "relateinvtaxamount", DEDUCT_ROW + "relateinvqty", DEDUCT_ROW + "relateinvtaxamount",
                CHECK + "deductentry/0/invoicebound", CHECK + "deductentry/1/invoicebound"));
    }

    @Test
    void deleteClearsTheCheckBillHandsOnTheAccountingRecordsAndDeletesUncheckedCloudInvoices() {
        // Delete runs both delete plug-ins together on invoice 300.
        JsonNode out = run("delete", "ScpInvoiceDeleteOp, ScpInvoiceCloudDeleteOp", "type: 'delete', ids: [300]");
        // CK-1's K1 references are cleared while K9's stay, so entryentity2 keeps only row 122.
        // Cloud invoice S1 (invsource 2, invcheckstatus 0) is deleted, while S2, already checked,
        // and S3, with invsource 1, stay.
        assertEquals("true 0 0 0 0 0 null K9 null 122 false false S2 S3", Run.values(out, "/success", ORDER + "0/suminvqty",
                RECEIPT + "relateinvqty", RECEIPT + "relateinvtaxamount", CLAIM + "relateinvtaxamount", DEDUCT_ROW + "relateinvtaxamount",
                CHECK + "materialentry/0/invoiceid", CHECK + "materialentry/1/invoiceid", CHECK + "entryentity1/0/invoiceid1",
                CHECK + "entryentity2/0/id", CHECK + "deductentry/0/invoicebound", CHECK + "deductentry/1/invoicebound",
                "/store/rim_invoice/0/invserialnum", "/store/rim_invoice/1/invserialnum"));
        // All three mal_statdata records go: 801 and 802 from the rows, and 803 from
        // tobedelmalstatdataid.
        assertEquals("0 0 1 2", out.at("/store/pur_invoice").size() + " " + out.at("/store/mal_statdata").size() + " "
                + out.at(CHECK + "entryentity2").size() + " " + out.at("/store/rim_invoice").size());
    }

    @Test
    void fullCancelCancelsEveryRowAndRecomputesWithoutThemUnlessAPayableIsNotWrittenOff() {
        // With AP-2 written off, every row of invoice 300 gets entrystatus E and the totals are
        // recomputed without them, so CK-1 row 101 drops from 6 to 0.
        JsonNode out = run("cancelbiz", "ScpInvoiceBillCancelbizOp", "ids: [300]");
        assertEquals("true E E 0 0 0 0 0 false", Run.values(out, "/success", INVOICE + "entryentity1/0/entrystatus1", INVOICE + "deductentry/1/entrystatusde",
                ORDER + "0/suminvqty", RECEIPT + "relateinvqty", CLAIM + "relateinvqty", CHECK + "entryentity1/0/suminvqty1",
                CHECK + "entryentity1/0/suminvtaxamount1", CHECK + "deductentry/0/invoicebound"));
        // With AP-2 not written off, row 302's payable blocks the whole cancel, and the message
        // uses the stored bill number with its returned mark.
        assertEquals(List.of("INV-1(已打回): 已关联财务应付单（未冲销），不允许作废。"),
                Run.messages(runWith(false, "cancelbiz", "ScpInvoiceBillCancelbizOp", "ids: [300]")));
    }

    @Test
    void bothCancelsCheckEachInvoiceOnItsOwnRowsAndEachRowAgainstItsOwnKindOfPayable() {
        // I-1 pays AP-1, which is written off, and passes. I-2 row 21 pays reimbursement bill ER-1
        // with entrypaytype 2, and ER-1 in status C still counts as not written off. I-2 is
        // therefore refused even though its row 22 on AP-1 would pass.
        String data = "{data: {ap_finapbill: [{billno: 'AP-1', hadwrittenoff: true}], er_publicreimbursebill: [{billno: 'ER-1', billstatus: 'C'}],"
                + " scp_invoice: [{id: 1, billno: 'I-1', entryentity1: [{id: 11, entrypaybillno: 'AP-1', entrypaytype: '1'}]}, {id: 2, billno: 'I-2',"
                + " entryentity1: [{id: 21, entrypaybillno: 'ER-1', entrypaytype: '2'}, {id: 22, entrypaybillno: 'AP-1', entrypaytype: '1'}]}]},"
                + " operation: {entity: 'scp_invoice', key: 'cancelbiz', ids: [1, 2], plugins: ['kd.scm.scp.opplugin.%s'], variables: {bos_listselectedrowcollection:"
                + " [{primaryKeyValue: 1, entryPrimaryKeyValue: 11}, {primaryKeyValue: 2, entryPrimaryKeyValue: 21}, {primaryKeyValue: 2, entryPrimaryKeyValue: 22}]}}}";
        // Both cancel plug-ins must give the same single message for the three selected rows.
        for (String plugin : List.of("ScpInvoiceBillCancelbizOp", "ScpInvoiceCancelbizOp")) {
            assertEquals(List.of("I-2: 已关联对公报销单（未冲销），不允许作废。"), Run.messages(Run.scenario(data.formatted(plugin))));
        }
    }

    @Test
    void cancelOfBusinessRecomputesWithoutTheCancelledRowAndRecalculatesTheDeduction() {
        JsonNode out = run("cancelbiz", "ScpInvoiceCancelbizOp", "bills: [{id: 300, entryentity1: [{id: 301}, {id: 302, entrystatus1: 'E'}, {id: 303}]}]");
        assertEquals("true 0 0 4 40 4 40 1 4 9 31", Run.values(out, "/success", ORDER + "2/suminvqty", ORDER + "2/suminvtaxamount",
                RECEIPT + "relateinvqty", RECEIPT + "relateinvtaxamount", CHECK + "entryentity1/0/suminvqty1", CHECK + "entryentity1/0/suminvtaxamount1",
                DEDUCT_ROW + "relateinvqty", DEDUCT_ROW + "relateinvtaxamount", INVOICE + "deductamount", INVOICE + "payamount"));
        // Cancelling row 302 by list selection gives the same order-line and CK-1 totals as
        // cancelling it in the bill.
        String selected = "ids: [300], variables: {bos_listselectedrowcollection: [{primaryKeyValue: 300, entryPrimaryKeyValue: 302}]}";
        assertEquals("true 0 0 4 40", Run.values(run("cancelbiz", "ScpInvoiceCancelbizOp", selected), "/success", ORDER + "2/suminvqty",
                ORDER + "2/suminvtaxamount", CHECK + "entryentity1/0/suminvqty1", CHECK + "entryentity1/0/suminvtaxamount1"));
        // With AP-2 not written off, the selected row 302 cannot be cancelled.
        assertEquals(List.of("INV-1(已打回): 已关联财务应付单（未冲销），不允许作废。"), Run.messages(runWith(false, "cancelbiz", "ScpInvoiceCancelbizOp", selected)));
    }

    @Test
    void cancelOfADeductionReleasesItsClaimOnlyWhenNoOtherPaidRowIsActive() {
        // Cancels deduction row 305 (claim 3) while 306 stays; the selection lists the paid rows
        // 301 and 302.
        String rest = "bills: [{id: 300, deductentry: [{id: 305, entrystatusde: 'E'}, {id: 306}]}],"
                + " variables: {bos_listselectedrowcollection: [{primaryKeyValue: 300, entryPrimaryKeyValue: 301}, {primaryKeyValue: 300, entryPrimaryKeyValue: 302}]}";
        JsonNode out = run("cancelbizdeduct", "ScpInvoiceCancelbizOp", rest);
        // Claim 3 drops to 0/0 and CK-1 deduction row 105 is unbound. deductamount is 7 - 3 = 4
        // from rows 306 and 303, and payamount is 40 + 20 - 4 = 56. CK-1 row 101 keeps 6/60
        // because rows 301 and 302 stay active.
        assertEquals("true 0 0 false true 4 56 6 60", Run.values(out, "/success", CLAIM + "relateinvqty", CLAIM + "relateinvtaxamount",
                CHECK + "deductentry/0/invoicebound", CHECK + "deductentry/1/invoicebound", INVOICE + "deductamount", INVOICE + "payamount",
                CHECK + "entryentity1/0/suminvqty1", CHECK + "entryentity1/0/suminvtaxamount1"));
        // Listing only row 301 is refused; the message says receipt rows linked to a payable are
        // not cancelled.
        assertEquals(List.of("INV-1(已打回): 已关联财务应付单的入库/收货明细未作废，不允许作废索赔明细。"), Run.messages(run("cancelbizdeduct",
                "ScpInvoiceCancelbizOp", rest.replace(", {primaryKeyValue: 300, entryPrimaryKeyValue: 302}", ""))));
    }
}
