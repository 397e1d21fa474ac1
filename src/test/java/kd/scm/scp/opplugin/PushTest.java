/*
 * Drives the order push conversion plugins through convert scenarios. It checks the filter they
 * add, the quantities and amounts they write on the new rows, and the header totals and contacts.
 * push builds each scenario with user 7 and org 1 in the context, and ORDERS is the data shared by
 * most tests. rows flattens chosen fields of every target row, bill by bill, into one string that
 * is compared with the expected text.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PushTest {

    /**
     * In the shared data, PO-2 has an open change, and row 13 already appears as srcentryid on a
     * delivery schedule. Row 11 has basicqty twice its qty. Row 14 is fully shipped and scheduled,
     * with 1 refunded. PO-3 row 31 has iscontrolqty, with saloutqtyup 12 against qty 10. User 7
     * has two scp_bizperson records: 40 at status 'B' and 41 at 'C'.
     */
    private static final String ORDERS = """
        scp_bizperson: [{id: 40, user: 7, status: 'B'}, {id: 41, user: 7, status: 'C'}],
        scp_ordchange: [{pobillno: 'PO-2', origin: '1', cfmstatus: 'A'}],
        scp_scheduledelivery: [{materialentry: [{srcentryid: 13}]}],
        pur_order: [
          {id: 1, billno: 'PO-1', materialentry: [
            {id: 11, qty: 10, basicqty: 20, price: 2, priceandtax: 2.26, relateoutstockqty: 4, relateoutstockbaseqty: 8, schedulebaseqty: 2},
            {id: 12, qty: 5, basicqty: 5, relateoutstockqty: 5, scheduleqty: 5},
            {id: 13, qty: 5, basicqty: 5},
            {id: 14, qty: 3, basicqty: 3, relateoutstockqty: 3, sumrefundqty: 1, relateoutstockbaseqty: 3, scheduleqty: 3, schedulebaseqty: 3}]},
          {id: 2, billno: 'PO-2', materialentry: [{id: 21, qty: 1, basicqty: 1}]},
          {id: 3, billno: 'PO-3', org: 9, supplierlink: 8, materialentry: [{id: 31, qty: 10, basicqty: 10, iscontrolqty: true,
            saloutqtyup: 12, saloutbaseqtyup: 12, price: 3, priceandtax: 3.39, schedulebaseqty: 12}]}]""";

    private static JsonNode push(String plugin, String target, String data, String rows) {
        return Run.scenario("{context: {userId: 7, orgId: 1}, data: {" + data + "}, convert: {plugin: 'kd.scm.scp.opplugin.botp."
                + plugin + "', source: 'scp_order', target: '" + target + "', rows: [" + rows + "]}}");
    }

    /** The whole of order 1 and single lines of the others */
    private static final String ALL_ROWS = "{billId: 1}, {billId: 2, entryId: 21}, {billId: 3, entryId: 31}";

    /** The fields of each row, per target bill. */
    private static String rows(JsonNode out, String... fields) {
        // Each bill opens with '|' and each field adds a space and its value, so "| 6 12 ...| 12
        // ..." reads as two bills.
        StringBuilder text = new StringBuilder();
        for (JsonNode bill : out.get("targets")) {
            text.append('|');
            for (JsonNode row : bill.get("materialentry")) {
                for (String field : fields) {
                    text.append(' ').append(num(row.path(field)));
                }
            }
        }
        return text.toString();
    }

    private static String num(JsonNode value) {
        // decimalValue gives zero for a missing node, so a field a row lacks prints as 0.
        // toPlainString keeps any trailing zeros, unlike Run.values.
        return value.decimalValue().toPlainString();
    }

    @Test
    void deliveryBillTakesWhatIsStillOpenOnLinesOfOrdersNotChangingAndNotScheduled() {
        JsonNode out = push("ScpOrderToSaloutstockPlugin", "scp_saloutstock",
                "scp_sysparam: [{number: 'orderToSalStandardQty', value: true}], " + ORDERS, ALL_ROWS);
        // PO-2 is dropped for its open change, and row 13 because a delivery schedule already
        // points at it.
        assertEquals("id in (1,3) and materialentry.id not in (13)", out.get("filterExpression").asText());
        // Row 11 gives qty 10 − 4 shipped = 6 and basicqty 20 − 8 = 12. Its amount is 6 × 2 = 12,
        // its tax amount 6 × 2.26 = 13.56 and its tax 1.56. The second row matches row 14: 3 − 3 +
        // 1 refunded = 1, with no price. Row 12, all 5 shipped, yields no row. PO-3 row 31 takes
        // saloutqtyup 12, giving 12 × 3 = 36 and 12 × 3.39 = 40.68.
        assertEquals("| 6 12 12 13.56 1.56 1 1 0 0 0| 12 12 36 40.68 4.68", rows(out, "qty", "basicqty", "amount", "taxamount", "tax"));
        JsonNode bill = out.at("/targets/0");
        // The header sums add up the rows, for example 6 + 1 = 7. PO-1 has no org, so the context
        // org 1 is expected, while PO-3 keeps 9. The contact is scp_bizperson 41, the one at
        // status 'C', not 40.
        assertEquals("7 12 13.56 1.56 1 41 9", num(bill.get("sumqty")) + " " + num(bill.get("sumamount")) + " "
                + num(bill.get("sumtaxamount")) + " " + num(bill.get("sumtax")) + " " + bill.get("org") + " " + bill.get("contacter_id")
                + " " + out.at("/targets/1/org"));
    }

    @Test
    void deliveryBillKeepsTheOrderQtyWithoutTheParameterAndPushesNothingWhenEveryOrderIsChanging() {
        JsonNode out = push("ScpOrderToSaloutstockPlugin", "scp_saloutstock", ORDERS, ALL_ROWS);
        // Without orderToSalStandardQty the order quantities stay: 10/20 and 3/3 on PO-1, and 10
        // rather than 12 on PO-3. Row 12 still gives no row.
        assertEquals("| 10 20 3 3| 10 10", rows(out, "qty", "basicqty"));
        out = push("ScpOrderToSaloutstockPlugin", "scp_saloutstock", ORDERS, "{billId: 2, entryId: 21}");
        // substring(0, 13) keeps "id in () and ", and the trailing 0 is the number of target
        // bills.
        assertEquals("采购订单变更中 id in () and 0", out.get("filterDesc").asText() + " " + out.get("filterExpression").asText()
                .substring(0, 13) + out.get("targets").size());
    }

    @Test
    void scheduleTakesWhatIsStillSchedulableAndTheUsersBusinessPerson() {
        JsonNode out = push("ScpOrderToDeliveryScheduleConvertPlugin", "scp_scheduledelivery", ORDERS, ALL_ROWS);
        // Row 11 gives basicqty 20 − 2 scheduled = 18, which is qty 9 at 10 per 20. Row 14 gives 3
        // − 3 + 1 = 1. PO-3 row 31, with 12 scheduled against 10, is expected at 0 rather than
        // below it.
        assertEquals("| 9 18 1 1| 0 0", rows(out, "qty", "basicqty"));
        // The first bill gets supplierlink_id 41. The second, from PO-3, keeps supplierlink 8 and
        // gets no supplierlink_id.
        assertEquals("41 8 null", out.at("/targets/0/supplierlink_id") + " " + out.at("/targets/1/supplierlink") + " "
                + out.at("/targets/1/supplierlink_id").asText(null));
    }

    @Test
    void acceptApplyCapsTheTaxAmountAtWhatIsOpenAndSplitsRows() {
        // Row 11 is split into rows of qty 2 and 3 by the splitrow variable keyed by its
        // poentryid. Row 13's promisedate comes from its own variable.
        JsonNode out = Run.scenario("""
            {context: {userId: 7}, data: {pur_order: [{id: 1, materialentry: [
               {id: 11, poentryid: '11', qty: 5, taxamount: 1000, taxrate: 13, relateapaccepttaxamount: 300, sumapaccepttaxamount: 500},
               {id: 12, poentryid: '12', taxamount: 200, relateapaccepttaxamount: 200},
               {id: 13, poentryid: '13', qty: 1, ispresent: true, promisedate: null}]}]},
             convert: {plugin: 'kd.scm.scp.opplugin.botp.ScpOrderToAcceptApplyPlugin', source: 'scp_order', target: 'scp_accept_apply',
               rows: [{billId: 1}], variables: {splitstrategy: 'splitrow', '11': '[{"qty_11": "2"}, {"qty_11": "3"}]',
               '13': '[{"promisedate_13": "2026-12-20 10:00:00"}]'}}}""");
        // Each split row has taxamount 500, which is 1000 less the 500 already in
        // sumapaccepttaxamount. 500 / 1.13 = 442.477…, which gives amount 442.48 and tax 57.52.
        // Row 12, with 200 of 200 accepted, yields no row. The present row 13 gets qty 1, zero
        // amounts and seq 3.
        assertEquals("| 2 500 442.48 57.52 1 3 500 442.48 57.52 2 1 0 0 0 3", rows(out, "qty", "taxamount", "amount", "tax", "seq"));
        // The header's sumtaxamount is 500 rather than the 1000 of the two split rows. With no
        // scp_bizperson data, contacter_id is 0.
        assertEquals("2026-12-20 10:00:00 500 0", out.at("/targets/0/delidate").asText() + " "
                + num(out.at("/targets/0/sumtaxamount")) + " " + out.at("/targets/0/contacter_id"));
    }

    @Test
    void deliverChecksTheSelectedRowsStatusesAndShippedQty() {
        // Row 13 matches row 12 but is not selected, so it draws nothing. Row 12 is selected with
        // a string key. DS-2's row, with lower-case statuses and no promiseqty, raises no message.
        JsonNode out = Run.scenario("""
            {data: {scp_scheduledelivery: [{id: 1, billno: 'DS-1', materialentry: [
                 {id: 11, entrystatus: 'A', promisestatus: 'B', promiseqty: 10, sumoutstockqty: 10},
                 {id: 12, entrystatus: 'B', promisestatus: 'A', promiseqty: 10, sumoutstockqty: 11},
                 {id: 13, entrystatus: 'B', promisestatus: 'A', promiseqty: 10, sumoutstockqty: 11}]},
               {id: 2, billno: 'DS-2', materialentry: [{id: 21, entrystatus: 'a', promisestatus: 'b', sumoutstockqty: 5}]}]},
             operation: {entity: 'scp_scheduledelivery', key: 'deliver', ids: [1, 2], validators: [
                 'kd.scm.scp.opplugin.schedule.validator.ScpDeliveryScheduleDeliverEntryStatusValidator',
                 'kd.scm.scp.opplugin.schedule.validator.ScpDeliveryScheduleDeliverPromiseStatusValidator',
                 'kd.scm.scp.opplugin.schedule.validator.ScpDeliveryScheduleDeliverPromiseQtyValidator'],
               variables: {bos_listselectedrowcollection: [{primaryKeyValue: 1, entryPrimaryKeyValue: 11},
                 {primaryKeyValue: 1, entryPrimaryKeyValue: '12'}, {primaryKeyValue: 2, entryPrimaryKeyValue: 21}]}}}""");
        // row 11: shipped 10 of 10 confirmed; row 12: 11 of 10
        assertEquals(List.of("DS-1: 行状态为“正常”，才能操作“发货”。", "DS-1: 确认状态为“供应商已确认”，才能操作“发货”。",
                "DS-1: “已发货数量”小于“确认数量”时，才能操作“发货”。", "DS-1: “已发货数量”小于“确认数量”时，才能操作“发货”。"), Run.messages(out));
        // DS-1 drew messages, so DS-2 is the only bill left to process.
        assertEquals("[\"DS-2\"]", out.get("processed").toString());
    }
}
