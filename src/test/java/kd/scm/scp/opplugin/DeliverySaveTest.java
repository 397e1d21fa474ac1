/*
 * Drives save, submit and delete of delivery bills with four validators attached. It checks the
 * validator messages, unit conversion, numbering, and the linked totals written back to
 * purchase-order lines. run adds user id 7 and the validator list to every operation, and line
 * reads one field of a row of order 1 as text.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class DeliverySaveTest {

    /**
     * The four validators run on every operation in this file, whether save, submit or delete.
     */
    private static final String VALIDATORS = "validators: ['kd.scm.scp.opplugin.validator.SupLotValidator',"
            + " 'kd.scm.scp.opplugin.validator.ScpSaloutSaveValidator', 'kd.scm.scp.opplugin.validator.ScpSaloutSerialNoMustInputValidator',"
            + " 'kd.scm.scp.opplugin.validator.ScpSaloutSerialNumberValidator']";

    /**
     * data is a whole JSON object; rest carries either bills (new bill content) or ids (existing
     * bills).
     */
    private static JsonNode run(String data, String key, String plugin, String rest) {
        return Run.scenario("{context: {userId: 7}, data: " + data + ", operation: {entity: 'scp_saloutstock', key: '" + key
                + "', type: '" + key + "', plugins: ['kd.scm.scp.opplugin." + plugin + "'], " + VALIDATORS + ", " + rest + "}}");
    }

    /**
     * row indexes order 1's materialentry; asText gives "" when the field is missing.
     */
    private static String line(JsonNode out, int row, String field) {
        return out.at("/store/pur_order/0/materialentry/" + row + "/" + field).asText();
    }

    @Test
    void saveStampsConvertsUnitsAndSetsTheLinesLinkedTotals() {
        // Material 500 converts unit 1 to unit 2 by 2/1. SO-1 row 0 (qty 3, unit 1 to 2) gets
        // basicqty 6, and row 1 has matching units, so it keeps 2. SO-2's unit 3 has no
        // conversion, so its given basicqty 9 stays.
        JsonNode out = run("""
            {pur_order: [{id: 1, billno: 'PO-1', cfmstatus: 'B', materialentry: [{poentryid: 11, qty: 10, basicqty: 20}]},
                         {id: 2, billno: 'PO-2', cfmstatus: 'A', materialentry: [{poentryid: 21}]}],
             bd_measureunitconv: [{material: {id: 500}, srcunit: {id: 1}, desunit: {id: 2}, numerator: 2, denominator: 1}],
             scp_saloutstock: [{id: 300, billno: 'OLD', billstatus: 'C', materialentry: [{poentryid: 11, basicqty: 4},
                                {poentryid: 11, basicqty: 100, entrystatus: 'E'}]}]}""", "save", "ScpSalOutSaveOp", """
            bills: [{billno: 'SO-1', materialentry: [{poentryid: 11, material: 500, unit: 1, basicunit: 2, qty: 3},
                                                      {poentryid: 11, material: 501, unit: 1, basicunit: 1, qty: 2}]},
                    {billno: 'SO-2', billdate: '2026-01-05', materialentry: [{poentryid: 11, material: 500, unit: 3, basicunit: 2, qty: 7, basicqty: 9}]},
                    {billno: 'SO-3', materialentry: [{seq: 1, poentryid: 21}, {seq: 2, proddate: '2026-02-01', duedate: '2026-01-01'},
                                                      {seq: 3, proddate: '2026-02-01', duedate: '2026-02-01'}]}]""");
        // SO-3 is refused on two rows: row 1 points at PO-2, whose cfmstatus is A, and row 2 has
        // its due date before its production date. Row 3, with equal dates, passes. A refused bill
        // is not stored, so SO-1 and SO-2 sit at indexes 1 and 2, after OLD.
        assertEquals(List.of("SO-3: 第1行：采购订单PO-2未确认，不能发货。", "SO-3: 第2行：“到期日”不能早于“生产日期”。"), Run.messages(out));
        JsonNode so1 = out.at("/store/scp_saloutstock/1");
        // modifier is taken from the context's userId 7.
        assertEquals("6 2 9 7", so1.at("/materialentry/0/basicqty").asText() + " " + so1.at("/materialentry/1/basicqty").asText()
                + " " + out.at("/store/scp_saloutstock/2/materialentry/0/basicqty").asText() + " " + so1.get("modifier").asText());
        // A billdate given on the bill is kept as given.
        assertEquals("2026-01-05", out.at("/store/scp_saloutstock/2/billdate").asText());
        // 4 (OLD, any status; the row in status E left out) + 6 + 2 + 9, qty by the line's ratio 10/20
        assertEquals("21 10.5", line(out, 0, "relateoutstockbaseqty") + " " + line(out, 0, "relateoutstockqty"));
    }

    @Test
    void submitNumbersTheBillAndChecksShelfLifeLotsAndSerialNumbers() {
        // Lot control is looked up by material and creating org, so material 500 needs a supplier
        // lot in org 9 but not in org 8, and material 501 has lot control only in org 8. SN9 is
        // already on file for material 502.
        JsonNode out = run("""
            {scp_sysparam: [{number: 'enablelot', value: 'true'}, {number: 'cqscmconfig', value: '1'},
                            {number: 'enableserialnumber', value: 'true'}, {number: 'autoextentrypro', value: '{"materialentry.ext1": "e"}'}],
             bd_materialinventoryinfo: [{masterid: 500, createorg: 9, enablelot: true}, {masterid: 501, createorg: 8, enablelot: true},
                                        {masterid: 500, createorg: 8, enablelot: false}],
             bd_snmainfile: [{number: 'SN9', material: {id: 502}}],
             sbs_billsnrelation: [{billtype: 'scp_saloutstock', entrykey: 'materialentry', entryid: 31, entryentity: [{snnumber: 'SN9'}]}],
             scp_saloutstock: [
              {id: 1, receipttype: '0', srctype: '1', org: 9, materialentry: [{seq: 1, material: 500, suplot: 'L', qty: 1},
                 {seq: 2, material: 501, qty: 2, materialinventory: {enableshelflifemgr: true}, proddate: '2026-01-01', duedate: '2026-01-02'}]},
              {id: 2, billno: 'SO-2', receipttype: '0', srctype: '1', org: 9, materialentry: [{seq: 1, material: 500}]},
              {id: 4, billno: 'SO-4', receipttype: '0', srctype: '1', org: 8, materialentry: [{seq: 1, material: 500}]},
              {id: 5, billno: 'SO-5', receipttype: '1', srctype: '1', org: 9, materialentry: [{seq: 1, material: 500}]},
              {id: 3, billno: 'SO-3', businesstype: 4, materialentry: [{id: 31, seq: 1, material: {id: 502, name: 'Nut'}, basicqty: 1,
                 materialinventory: {enableserial: true, enablelot: true, enableshelflifemgr: true, masterid: {number: 'M2'}}, duedate: '2026-01-01'}]}]}""",
                "submit", "ScpSalOutSubmitOp", "ids: [1, 2, 3, 4, 5]");
        // SO-2 (org 9, material 500, no suplot) lacks a supplier lot. SO-4 (org 8) and SO-5
        // (receipttype 1) raise nothing. SO-3 takes its lot, serial and shelf-life flags from its
        // row's materialinventory, so it is refused for the missing lot number, the existing SN9
        // and the missing production date.
        assertEquals(List.of("SO-2: 第1行：物料启用批号管理，请录入“供应商批号”。", "SO-3: 单据SO-3：第1行物料编码M2开启了批号管理，请录入批号。",
                "SO-3: 物料“Nut”：序列号SN9已存在。", "SO-3: 第1行：物料启用保质期管理，请录入“生产日期”和“到期日”。"), Run.messages(out));
        // Bill 1 passes every check; having no billno, it is numbered scp_saloutstock-0001. It
        // moves to B, and its row 2 gets basicqty 2 from qty 2.
        assertEquals("scp_saloutstock-0001 B 2", out.at("/store/scp_saloutstock/0/billno").asText() + " "
                + out.at("/store/scp_saloutstock/0/billstatus").asText() + " " + out.at("/store/scp_saloutstock/0/materialentry/1/basicqty").asText());
    }

    @Test
    void deleteRecomputesTheLinesWithoutTheDeletedBill() {
        JsonNode out = run("""
            {pur_order: [{id: 1, materialentry: [{poentryid: 11, qty: 10, basicqty: 10, relateoutstockbaseqty: 9},
                                                 {poentryid: 12, qty: 10, basicqty: 10, relateoutstockbaseqty: 3}]}],
             scp_saloutstock: [{id: 1, billno: 'SO-1', materialentry: [{poentryid: 11, basicqty: 4}, {poentryid: 12, basicqty: 3}]},
                               {id: 2, billno: 'SO-2', materialentry: [{poentryid: 11, basicqty: 5}]}]}""",
                "delete", "ScpSalOutDeleteOp", "ids: [1]");
        assertEquals("5 5 0 0", line(out, 0, "relateoutstockbaseqty") + " " + line(out, 0, "relateoutstockqty") + " "
                + line(out, 1, "relateoutstockbaseqty") + " " + line(out, 1, "relateoutstockqty"));
        assertEquals(1, out.at("/store/scp_saloutstock").size());
    }
}
