/*
 * Runs the audit and unaudit plug-ins for delivery bills and acceptance applications, and the
 * unconfirm plug-in for module-consumption records, through Run.scenario. It then checks what each
 * one writes: order-line totals and statuses, automatic receipts, consumption records, serial
 * files, sent messages and refusal messages. Run.values joins the values at several JSON pointers
 * with single spaces, so blank or empty fields show up as extra spaces in the expected strings.
 * Each test builds its data from the shared text blocks, filled in with formatted where needed,
 * and run adds the account context and the operation wrapper.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class DeliveryAuditTest {

    /**
     * Shared system parameters plus one serial-number relation: serial numbers are on,
     * consumemoment is saloutstock, CP1 and CP2 are the listed business types, and automatic
     * receipts and receipt notices are enabled for org 9 only. The relation ties SN1 and SN2 to
     * delivery entry 101. The block ends with a comma so that more table text can be appended
     * directly after it.
     */
    private static final String PARAMS = """
        scp_sysparam: [{number: 'enableserialnumber', value: 'true'}, {number: 'consumemoment', value: 'saloutstock'},
                       {number: 'cpombiztypes', value: 'CP1,CP2'}, {number: 'autoreceipt', value: 'true', org: 9},
                       {number: 'autoreceiptnotice', value: 'true', org: 9}],
        sbs_billsnrelation: [{billtype: 'scp_saloutstock', entrykey: 'materialentry', entryid: 101, entryentity: [{snnumber: 'SN1'}, {snnumber: 'SN2'}]}],
        """;

    /**
     * Wraps the tables in the data object and passes key twice, as both the operation key and its
     * type. plugin is a bare class name in kd.scm.scp.opplugin, and ids is raw array text such as
     * "[100, 200]". The context supplies the account id and domain URL that the QR-code URL is
     * built from.
     */
    private static JsonNode run(String data, String entity, String key, String plugin, String ids) {
        return Run.scenario("{context: {accountId: 'a1', domainContextUrl: 'http://h/ierp/'}, data: {" + data + "}, operation: {entity: '"
                + entity + "', key: '" + key + "', type: '" + key + "', plugins: ['kd.scm.scp.opplugin." + plugin + "'], ids: " + ids + "}}");
    }

    @Test
    void auditWritesOutStockTotalsAndStatusesAndCreatesReceiptsConsumptionAndSerialFiles() {
        JsonNode out = run(PARAMS + """
            pur_order: [{id: 1, materialentry: [{poentryid: 11, qty: 20, basicqty: 10}, {poentryid: 12, basicqty: 4, sumoutstockbaseqty: 4}]},
                        {id: 2, materialentry: [{poentryid: 21, qty: 5, basicqty: 5}]}],
            scp_saloutstock: [
             {id: 100, billno: 'SO-1', org: 9, person: 'p1', businesstype: {number: 'CP1'}, materialentry: [
                {id: 101, poentryid: 11, material: {id: 500}, qty: 6, basicqty: 6, subentryentity: [{subsrcbillid: 70, curconsumesubqty: 2}]},
                {id: 102, poentryid: 21, qty: 2, basicqty: 2}]},
             {id: 200, billno: 'SO-2', org: 8, businesstype: {number: 'XX'}, materialentry: [{id: 201, poentryid: 11, basicqty: 4}]},
             {id: 300, billno: 'SO-3', billstatus: 'A', materialentry: [{poentryid: 11, basicqty: 50}]}]""",
                "scp_saloutstock", "audit", "ScpSalOutAuditOp", "[100, 200]");
        JsonNode store = out.get("store");
        // audited totals only (SO-3 is not audited); qty by the line's ratio 20/10
        assertEquals("10 20 C C 2 B B", Run.values(store, "/pur_order/0/materialentry/0/sumoutstockbaseqty", "/pur_order/0/materialentry/0/sumoutstockqty",
                "/pur_order/0/materialentry/0/rowlogstatus", "/pur_order/0/logstatus", "/pur_order/1/materialentry/0/sumoutstockbaseqty",
                "/pur_order/1/materialentry/0/rowlogstatus", "/pur_order/1/logstatus"));
        // SO-1 (org 9, type CP1) gets both automatic bills, and their numbers are joined with a
        // comma into autorecbillno. SO-2 is org 8 with type XX, so it gets logstatus C and an
        // empty autorecbillno, which is why the expected string ends in a space.
        assertEquals("C C E pur_receipt-0001,pur_receiptnotice-0001 C ", Run.values(store, "/scp_saloutstock/0/billstatus",
                "/scp_saloutstock/0/materialentry/1/rowlogstatus", "/scp_saloutstock/0/logstatus", "/scp_saloutstock/0/autorecbillno",
                "/scp_saloutstock/1/logstatus", "/scp_saloutstock/1/autorecbillno"));
        // The receipt copies one row per delivery entry, so its row 1 traces back to SO-1 entry
        // 102 with qty 2. The receipt notice's first row carries entry 101's qty 6, and the notice
        // has two rows.
        assertEquals("2 scp_saloutstock 100 102 6 2", Run.values(store, "/pur_receipt/0/billentry/1/qty", "/pur_receipt/0/billentry/1/srcbilltype",
                "/pur_receipt/0/billentry/1/srcbillid", "/pur_receipt/0/billentry/1/srcentryid", "/pur_receiptnotice/0/billentry/0/qty")
                + " " + store.get("pur_receiptnotice").get(0).get("billentry").size());
        // Only SO-1 has a sub-entry, so exactly one consumption record is made. It is in status A
        // and carries the sub-entry's source bill 70 and consumed qty 2.
        assertEquals("1 100 A 70 2", store.get("scp_moduleconsume").size() + " " + Run.values(store, "/scp_moduleconsume/0/srcbillid",
                "/scp_moduleconsume/0/cfmstatus", "/scp_moduleconsume/0/entryentity/0/subsrcbillid", "/scp_moduleconsume/0/entryentity/0/curconsumesubqty"));
        // Serial files come from the relation on entry 101 and take that entry's material 500; the
        // sent list holds two messages.
        assertEquals("SN1 500 SN2 2", Run.values(store, "/bd_snmainfile/0/number", "/bd_snmainfile/0/material/id", "/bd_snmainfile/1/number")
                + " " + out.get("sent").size());
        // SO-2's QR-code URL is built from the context's domain URL, the bill id 200 and the
        // account id a1.
        assertEquals("http://h/ierp/mobile.html?form=pur_batreceive_m&pkId=200&accountId=a1", store.at("/scp_saloutstock/1/qcodeurl").asText());
    }

    /**
     * The state after an audit, with %s as the status of SO-1's automatic receipt RC-1. The two
     * SN1 files differ only in material, and MC-2 belongs to another bill, so only the SN1 file on
     * material 500 and MC-1 are tied to SO-1. SO-3 has logstatus G.
     */
    private static final String AUDITED = PARAMS + """
        pur_order: [{id: 1, logstatus: 'C', materialentry: [{poentryid: 11, qty: 10, basicqty: 10, sumoutstockbaseqty: 10, rowlogstatus: 'C'}]}],
        bd_snmainfile: [{number: 'SN1', material: {id: 500}}, {number: 'SN1', material: {id: 999}}],
        scp_moduleconsume: [{billno: 'MC-1', srcbillid: 100}, {billno: 'MC-2', srcbillid: 555}],
        pur_receipt: [{billno: 'RC-1', billstatus: '%s', billentry: [{srcbilltype: 'scp_saloutstock', srcbillid: 100}]}],
        scp_saloutstock: [
         {id: 100, billno: 'SO-1', billstatus: 'C', logstatus: 'E', autorecbillno: 'RC-1', org: 9, businesstype: {number: 'CP1'},
          materialentry: [{id: 101, poentryid: 11, material: {id: 500}, basicqty: 6, rowlogstatus: 'C'}]},
         {id: 200, billstatus: 'C', materialentry: [{poentryid: 11, basicqty: 4}]},
         {id: 300, billno: 'SO-3', billstatus: 'C', logstatus: 'G', org: 8, materialentry: [{poentryid: 11, basicqty: 1}]}]""";

    @Test
    void unauditDeletesTheAutoBillsConsumptionAndSerialFilesAndRewritesTheLines() {
        // Unaudits SO-1 and SO-3 while RC-1 is still in status A.
        JsonNode out = run(AUDITED.formatted("A"), "scp_saloutstock", "unaudit", "ScpBillUnauditPlugin", "[100, 300]");
        // SO-3 is refused because of its logstatus G (the message says the bill is already in
        // stock), while SO-1 still goes through.
        assertEquals(List.of("SO-3: 单据已入库，不允许撤销。"), Run.messages(out));
        // SO-1's receipt RC-1, its consumption record MC-1 and its serial file SN1 on material 500
        // are deleted. MC-2 and the SN1 file on material 999 survive, so matching goes by source
        // bill and material, not by number alone.
        JsonNode store = out.get("store");
        // logstatus " ", autorecbillno ""; SO-2 and SO-3 stay audited: 4 + 1
        assertEquals("A    5 5 B B 0 MC-2 999", Run.values(store, "/scp_saloutstock/0/billstatus", "/scp_saloutstock/0/logstatus",
                "/scp_saloutstock/0/autorecbillno", "/pur_order/0/materialentry/0/sumoutstockbaseqty", "/pur_order/0/materialentry/0/sumoutstockqty",
                "/pur_order/0/materialentry/0/rowlogstatus", "/pur_order/0/logstatus") + " " + store.get("pur_receipt").size() + " "
                + Run.values(store, "/scp_moduleconsume/0/billno", "/bd_snmainfile/0/material/id"));
    }

    @Test
    void anAuditedAutoReceiptCancelsTheUnauditAndKeepsEverything() {
        // With RC-1 audited (status C) the unaudit of SO-1 is refused; the message names RC-1, and
        // its bill prefix is null.
        JsonNode out = run(AUDITED.formatted("C"), "scp_saloutstock", "unaudit", "ScpBillUnauditPlugin", "[100]");
        assertEquals(List.of("null: 自动生成的下游单据RC-1已审核，不允许撤销。"), Run.messages(out));
        JsonNode store = out.get("store");
        // Nothing changed: SO-1 keeps status C and RC-1, the order line keeps 10, and the receipt,
        // both consumption records and both serial files remain.
        assertEquals("C RC-1 10 1 2 2", Run.values(store, "/scp_saloutstock/0/billstatus", "/scp_saloutstock/0/autorecbillno",
                "/pur_order/0/materialentry/0/sumoutstockbaseqty") + " " + store.get("pur_receipt").size() + " "
                + store.get("scp_moduleconsume").size() + " " + store.get("bd_snmainfile").size());
    }

    private static final String ACCEPT = """
        pur_order: [{id: 1, cfmstatus: '%1$s', materialentry: [{poentryid: 11}, {poentryid: 12}]}, {id: 2, cfmstatus: '%1$s', materialentry: [{poentryid: 21}]}],
        scp_saloutstock: [
         {id: 50, tarbilltype: '2', billstatus: 'C', materialentry: [{poentryid: 12, taxamount: 100}, {poentryid: 11, taxamount: 900, entrystatus: 'E'}]},
         {id: 60, tarbilltype: '1', billstatus: 'C', materialentry: [{poentryid: 11, taxamount: 70}]},
         {id: 100, billno: 'AA-1', tarbilltype: '2', billstatus: '%2$s', person: 'p1', materialentry: [{poentryid: 11, qty: 1, taxamount: 30}, {poentryid: 21, qty: 1, taxamount: 20}]},
         {id: 200, tarbilltype: '2', billstatus: 'B', materialentry: [{poentryid: 11, qty: 1, taxamount: 5}]}]""";

    @Test
    void acceptApplyAuditConfirmsTheOrdersAndSetsTheAcceptedTotals() {
        // Audits AA-1 and bill 200 while both orders are in cfmstatus A.
        JsonNode out = run(ACCEPT.formatted("A", "B"), "scp_accept_apply", "audit", "ScpAcceptApplyAuditOp", "[100, 200]");
        JsonNode store = out.get("store");
        // line 11: 30 + 5 (the cancelled row and the delivery row left out); line 12 has no row on these bills
        assertEquals("B B 35 20  C C", Run.values(store, "/pur_order/0/cfmstatus", "/pur_order/1/cfmstatus", "/pur_order/0/materialentry/0/sumapaccepttaxamount",
                "/pur_order/1/materialentry/0/sumapaccepttaxamount", "/pur_order/0/materialentry/1/sumapaccepttaxamount", "/scp_saloutstock/2/logstatus",
                "/scp_saloutstock/2/materialentry/1/rowlogstatus"));
        // The first sent message names the entity and bill AA-1, and two messages are sent in all.
        assertEquals("scp_accept_apply AA-1 2", Run.values(out, "/sent/0/payload/entity", "/sent/0/payload/bill") + " " + out.get("sent").size());
    }

    @Test
    void acceptApplyUnauditLeavesOrdersConfirmedOnlyWhileAnAuditedRowRemains() {
        JsonNode out = run(ACCEPT.formatted("B", "C"), "scp_accept_apply", "unaudit", "ScpAcceptApplyUnAuditOp", "[100]");
        assertEquals("B A A", Run.values(out, "/store/pur_order/0/cfmstatus", "/store/pur_order/1/cfmstatus", "/store/scp_saloutstock/2/billstatus"));
    }

    @Test
    void moduleConsumeUnconfirmResetsTheStatusAndTheReturnedMark() {
        // Unconfirm runs with type save. MC(1)-1(已打回) loses only the trailing returned mark and
        // keeps the inner "(1)", and both records go from B to A.
        JsonNode out = Run.scenario("""
            {data: {scp_moduleconsume: [{id: 1, billno: 'MC(1)-1(已打回)', cfmstatus: 'B'}, {id: 2, billno: 'MC-2', cfmstatus: 'B'}]},
             operation: {entity: 'scp_moduleconsume', key: 'unconfirm', type: 'save', ids: [1, 2],
               plugins: ['kd.scm.scp.opplugin.ScpModuleConsumeUnAuditOp']}}""");
        assertEquals("MC(1)-1 A MC-2 A", Run.values(out, "/store/scp_moduleconsume/0/billno", "/store/scp_moduleconsume/0/cfmstatus",
                "/store/scp_moduleconsume/1/billno", "/store/scp_moduleconsume/1/cfmstatus"));
    }
}
