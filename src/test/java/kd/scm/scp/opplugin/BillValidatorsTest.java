/*
 * Scenario tests for the save, unaudit and confirm validators of several bills. Each test builds a
 * JSON data store, names an operation and a validator class in kd.scm.scp.opplugin.validator, and
 * runs it through Run.scenario. It then compares the messages, or the message level and processed
 * bills.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class BillValidatorsTest {

    private static JsonNode validate(String data, String entity, String key, String validator, String rest) {
        // The validator name gets the validator package prefixed, and rest carries the ids plus
        // any variables, such as the serialized row selection.
        return Run.scenario("{data: " + data + ", operation: {entity: '" + entity + "', key: '" + key + "', " + rest
                + ", validators: ['kd.scm.scp.opplugin.validator." + validator + "']}}");
    }

    @Test
    void checkBillNeedsRows() {
        // Only CK-2, which has no entryentity1 rows, fails; CK-1 with one row passes.
        assertEquals(List.of("CK-2: “对账明细”不能为空。（单据编号：CK-2）"), Run.messages(validate(
                "{scp_check: [{id: 1, billno: 'CK-1', entryentity1: [{qty1: 1}]}, {id: 2, billno: 'CK-2'}]}",
                "scp_check", "save", "ScpCheckSaveValidator", "ids: [1, 2]")));
    }

    @Test
    void acceptApplyRowsNeedATotalUnlessPresents() {
        // Row 1 fails because 0.00 counts as empty; row 2 also has zero but is marked ispresent,
        // and row 3 has 50.
        assertEquals(List.of("AA-1: 验收申请第1行，“价税合计”不能为空。"), Run.messages(validate("""
            {scp_accept_apply: [{id: 1, billno: 'AA-1', materialentry: [
               {seq: 1, taxamount: 0.00}, {seq: 2, taxamount: 0, ispresent: true}, {seq: 3, taxamount: 50}]}]}""",
                "scp_accept_apply", "save", "ScpAcceptApplySaveValidator", "ids: [1]")));
    }

    @Test
    void deliveryDateBeforeTheBillDayIsFatal() {
        JsonNode out = validate("""
            {scp_saloutstock: [{id: 1, billno: 'SO-1', billdate: '2026-12-10 10:00:00', delidate: '2026-12-10 08:00:00'},
                               {id: 2, billno: 'SO-2', billdate: '2026-12-11', delidate: '2026-12-10'}]}""",
                "scp_saloutstock", "save", "ScpSalOutDeliDateValidator", "ids: [1, 2]");
        // SO-1 delivers earlier on the same day and passes, so only the date is compared. SO-2
        // delivers the day before its bill date, fails with a fatal error, and is left out of
        // processed.
        assertEquals("FatalError SO-2 [\"SO-1\"]", out.at("/messages/0/level").asText() + " "
                + out.at("/messages/0/bill").asText() + " " + out.get("processed"));
    }

    @Test
    void replenishmentOrderedByAPurchaseOrderPastDraftCannotBeUnaudited() {
        // RR-1 fails through order 10 in status C. Order 30 for RR-1 and order 20 for RR-2 are in
        // status A and do not block, and RR-3 has no order at all.
        assertEquals(List.of("RR-1: 已订货的单据不能撤销订货。如需修改，请联系采购员删除关联订单。"), Run.messages(validate("""
            {pur_replenishreq: [{id: 1, billno: 'RR-1'}, {id: 2, billno: 'RR-2'}, {id: 3, billno: 'RR-3'}],
             pm_purorderbill: [{id: 10, billstatus: 'C', billentry: [{srcbilltype: 'pur_replenishreq', srcbillid: 1}]},
                               {id: 20, billstatus: 'A', billentry: [{srcbilltype: 'pur_replenishreq', srcbillid: 2}]},
                               {id: 30, billstatus: 'A', billentry: [{srcbilltype: 'pur_replenishreq', srcbillid: 1}]}]}""",
                "pur_replenishreq", "unaudit", "ScpReplenishreqUnauditValidator", "ids: [1, 2, 3]")));
    }

    @Test
    void scheduleConfirmMayNotExceedTheOrdersAvailableQuantity() {
        // %d is row 51's promised base quantity, filled in for each run; row 53 has no order line
        // and never appears in a message.
        String data = """
            {scp_order: [{id: 1, billno: 'PO-1', materialentry: [{poentryid: '11', basicqty: 90, iscontrolqty: true, saloutbaseqtyup: 100, schedulebaseqty: 70}]}],
             scp_scheduledelivery: [{id: 5, billno: 'DS-5', materialentry: [
               {id: 51, poentryid: '11', pobillno: 'PO-1', basicqty: 30, promisebasicqty: %d},
               {id: 52, poentryid: '11', pobillno: 'PO-1', basicqty: 20, promisebasicqty: 30},
               {id: 53, poentryid: '', basicqty: 5, promisebasicqty: 500}]}]}""";
        // Rows 51 and 52 are both selected, so with %d as 50 the promised total 50 + 30 = 80 just
        // fits the available 80.
        String rest = "ids: [5], variables: {bos_listselectedrowcollection: [{primaryKeyValue: 5, entryPrimaryKeyValue: 51},"
                + " {primaryKeyValue: 5, entryPrimaryKeyValue: 52}]}";
        // available: the controlled limit 100 - 70 + (30 + 20) = 80
        assertEquals(List.of(), Run.messages(validate(data.formatted(50), "scp_scheduledelivery", "confirm",
                "ScpScheduleVerifyAvailableStockBasicQtyValidator", rest)));
        // With 51 the promised total is 51 + 30 = 81, above 80, and both selected rows on that
        // order line are reported.
        assertEquals(List.of("DS-5: 第1行确认操作后，将超过订单PO-1的最大可执行数量。", "DS-5: 第2行确认操作后，将超过订单PO-1的最大可执行数量。"),
                Run.messages(validate(data.formatted(51), "scp_scheduledelivery", "confirm",
                        "ScpScheduleVerifyAvailableStockBasicQtyValidator", rest)));
    }
}
