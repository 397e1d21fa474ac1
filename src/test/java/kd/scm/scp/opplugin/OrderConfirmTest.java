/*
 * Runs the order confirm and request reject operation plugins, and the quality rectification
 * feedback validator, against JSON scenarios. It then checks the stored bills, the messages and
 * the outbound calls. Each test builds one scenario string and hands it to Run.scenario. It reads
 * the result's store, processed, messages and sent nodes. The helpers supply the shared reference
 * data, so a test varies only the bills it is about.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class OrderConfirmTest {

    /**
     * Every confirm run sees the same change records. PO-2 has one with origin '1' and cfmstatus
     * 'A'. PO-3's origin '1' records are at 'C' and 'B', and its 'A' record has origin '2'. The
     * operation names entity scp_order, but the bills are stored and read back under pur_order.
     */
    private static JsonNode confirm(String orders, String ids) {
        return Run.scenario("""
            {data: {pur_order: [%s], mal_order: [{id: 90, cfmstatus: 'A'}],
               scp_ordchange: [{pobillno: 'PO-2', origin: '1', cfmstatus: 'A'}, {pobillno: 'PO-3', origin: '1', cfmstatus: 'C'},
                               {pobillno: 'PO-3', origin: '2', cfmstatus: 'A'}, {pobillno: 'PO-3', origin: '1', cfmstatus: 'B'}]},
             operation: {entity: 'scp_order', key: 'confirm', ids: %s, plugins: ['kd.scm.scp.opplugin.ScpBillConfirmPlugin']}}"""
                .formatted(orders, ids));
    }

    /**
     * Jackson gives an empty text for a missing node, so a field the bill lacks adds nothing. That
     * is why mal_order 90, which has only cfmstatus, reads "A" before confirmation and "BA" after
     * it.
     */
    private static String statuses(JsonNode bill) {
        return bill.path("cfmstatus").asText() + bill.path("logstatus").asText() + bill.at("/materialentry/0/rowlogstatus").asText();
    }

    @Test
    void confirmLeavesChangingOrdersOutAndConfirmsTheOthers() {
        // PO-1 points at mal_order 90 through srcbillid. PO-2 is the order with an open change.
        // PO-3 already carries logstatus and rowlogstatus 'D'.
        JsonNode out = confirm("""
            {id: 1, billno: 'PO-1', cfmstatus: 'A', srcbillid: 90, materialentry: [{qty: 1}]},
            {id: 2, billno: 'PO-2', cfmstatus: 'A', materialentry: [{qty: 1}]},
            {id: 3, billno: 'PO-3', cfmstatus: 'A', logstatus: 'D', materialentry: [{rowlogstatus: 'D'}]}""", "[1, 2, 3]");
        JsonNode store = out.get("store");
        // Expected results: PO-2 is left out of processed and keeps 'A'. PO-1 becomes 'B' with
        // logstatus and rowlogstatus 'A', and gains a cfmdate. PO-3 becomes 'B' but keeps its 'D'
        // statuses. mal_order 90 follows PO-1 to cfmstatus 'B' with logstatus 'A'.
        assertEquals("[\"PO-1\",\"PO-3\"] BAA A BDD BA true", out.get("processed") + " " + statuses(store.at("/pur_order/0"))
                + " " + statuses(store.at("/pur_order/1")) + " " + statuses(store.at("/pur_order/2"))
                + " " + statuses(store.at("/mal_order/0")) + " " + store.at("/pur_order/0").has("cfmdate"));
    }

    @Test
    void confirmIsRefusedWhenEveryOrderIsChanging() {
        // With only the changing order selected, the run is refused with one message naming PO-2,
        // and nothing is written back.
        JsonNode out = confirm("{id: 2, billno: 'PO-2', cfmstatus: 'A'}", "[2]");
        assertEquals(List.of("PO-2: 采购订单正在变更中，不能操作，请等待变更完成后再操作。"), Run.messages(out));
        assertEquals("A", out.at("/store/pur_order/0/cfmstatus").asText());
    }

    /**
     * bd_operator 300 links to user 77, and 301 has no user. Requests 4 and 5 touch the same order
     * lines but are not among the rejected ids. The cqscmconfig value is the only input a caller
     * changes.
     */
    private static JsonNode reject(boolean cqscm) {
        return Run.scenario("""
            {data: {scp_sysparam: [{number: 'cqscmconfig', value: %s}],
               bd_operator: [{id: 300, user: {id: 77}}, {id: 301}],
               pur_order: [{id: 1, materialentry: [{poentryid: '11', sumrefundqty: 9}, {poentryid: '12', sumrefundqty: 4},
                                                  {poentryid: '13', sumrefundqty: 2}]}],
               pm_purrefundapplybill: [{id: 500}, {id: 501}],
               scp_request: [
                 {id: 1, billno: 'RQ-1', supplier: {id: 5, name: 'Acme'}, person: {id: 300}, materialentry: [
                    {poentryid: '11', qty: 5, srcbilltype: 'pm_purrefundapplybill', srcbillid: 500}, {poentryid: '12', qty: 4}]},
                 {id: 2, billno: 'RQ-2', person: {id: 301}, materialentry: [{poentryid: '11', qty: 1, srcbillid: 501}]},
                 {id: 3, billno: 'RQ-3'},
                 {id: 4, materialentry: [{poentryid: '11', qty: 3}, {poentryid: '11', qty: 6, entrystatus: 'E'}]},
                 {id: 5, materialentry: [{poentryid: '12', qty: 7}]}]},
             operation: {entity: 'scp_request', key: 'reject', ids: [1, 2, 3], plugins: ['kd.scm.scp.opplugin.ScpRequestRejectPlugin']}}"""
                .formatted(cqscm));
    }

    @Test
    void rejectRecountsRefundsUpdatesTheRefundApplyAndTellsEachPerson() {
        JsonNode out = reject(true);
        JsonNode lines = out.at("/store/pur_order/0/materialentry");
        assertEquals("3 0 2 C null", lines.at("/0/sumrefundqty") + " " + lines.at("/1/sumrefundqty") + " "
                + lines.at("/2/sumrefundqty") + " " + out.at("/store/pm_purrefundapplybill/0/refundconfirmstatus").asText()
                + " " + out.at("/store/pm_purrefundapplybill/1/refundconfirmstatus").asText(null));
        JsonNode sent = out.get("sent");
        // Two calls are expected: first the refund status update, then one notice for RQ-1 to user
        // 77. Neither RQ-2, whose person 301 has no user, nor RQ-3, which has no person, gets a
        // notice.
        assertEquals("2 PmSupColService.upRefundConfirmStatus 协同订单“RQ-1”被供应商“Acme”打回，请关注。 [77]", sent.size() + " "
                + sent.at("/0/service").asText() + " " + sent.at("/1/payload/content").asText() + " " + sent.at("/1/payload/userIds"));
        // With cqscmconfig false, the refund apply bill is not touched at all.
        assertEquals(false, reject(false).at("/store/pm_purrefundapplybill/0").has("refundconfirmstatus"));
    }

    @Test
    void feedbackChecksTheFirstPendingStageOfEachBill() {
        // QR-1 has both icastatus and pcastatus at 'B', but only its ICP stage is reported. Within
        // it only row 3 fails, since row 1 has a description and row 2 a tmsource. QR-2 is
        // reported at its PCA stage. QR-3 gets both verification messages. QR-4, at verifystatus
        // 'C', passes.
        assertEquals(List.of("QR-1: ICP阶段第3行，临时措施(D3)措施描述不能为空。", "QR-2: PCA阶段，永久措施(D5)不能为空。",
                "QR-3: 验证阶段，执行验证(D6)不能为空。", "QR-3: 验证阶段，预防措施(D7)不能为空。"), Run.messages(Run.scenario("""
            {data: {scp_qualityrectific: [
              {id: 1, billno: 'QR-1', icastatus: 'B', pcastatus: 'B', rectmentry: [{seq: 1, describe: 'x'}, {seq: 2, tmsource: '1'}, {seq: 3}]},
              {id: 2, billno: 'QR-2', icastatus: 'C', pcastatus: 'D', reccauseentry: [{seq: 1, suspiciousreason: 'y'}]},
              {id: 3, billno: 'QR-3', verifystatus: 'B'}, {id: 4, billno: 'QR-4', verifystatus: 'C'}]},
             operation: {entity: 'scp_qualityrectific', key: 'feedback', ids: [1, 2, 3, 4],
               validators: ['kd.scm.scp.opplugin.validator.ScpQualityRectificFeebackValidator']}}""")));
    }
}
