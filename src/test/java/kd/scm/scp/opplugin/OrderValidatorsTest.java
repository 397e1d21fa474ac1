/*
 * Runs single order validators through scenarios and compares the messages they raise, in order,
 * with the expected "bill: text" lines. validate assembles the scenario JSON from the stored data,
 * the entity, the operation key and the validator's simple class name. It adds either an ids list
 * or full bills, plus display names for two downstream bill types so that messages can name them.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderValidatorsTest {

    /**
     * bills is pasted in as raw JSON. It is either "ids: [...]" or, when the operation must carry
     * edited data, "bills: [...]". The names map supplies the captions that the unconfirm messages
     * use.
     */
    private static List<String> validate(String data, String entity, String key, String validator, String bills) {
        return Run.messages(Run.scenario("{data: " + data + ", names: {scp_saloutstock: '发货单', scp_accept_apply: '验收申请单'},"
                + " operation: {entity: '" + entity + "', key: '" + key + "', " + bills
                + ", validators: ['kd.scm.scp.opplugin.validator." + validator + "']}}"));
    }

    @Test
    void execProgressNeedsAnAuditedOrderWithANormalRow() {
        // PO-1 passes because one of its rows is 'A'. PO-2's only row is 'B', and it draws just
        // the row message even though its billstatus is 'E'. PO-3, at billstatus 'A', draws the
        // status message.
        assertEquals(List.of("PO-2: 行状态为正常的分录才需要反馈执行进度。", "PO-3: 单据状态为已审核或变更中时才需要反馈执行进度。"), validate("""
            {scp_order: [{id: 1, billno: 'PO-1', billstatus: 'C', materialentry: [{entrystatus: 'B'}, {entrystatus: 'A'}]},
                         {id: 2, billno: 'PO-2', billstatus: 'E', materialentry: [{entrystatus: 'B'}]},
                         {id: 3, billno: 'PO-3', billstatus: 'A', materialentry: [{entrystatus: 'A'}]}]}""",
                "scp_order", "execprogress", "ScpOrderExecProgressValidator", "ids: [1, 2, 3]"));
    }

    @Test
    void execScheduleMustHaveBeenEditedInThisOperation() {
        // The bills run 3, 4, 1, 2, yet the expected order puts the row and status messages for
        // PO-3 and PO-4 ahead of PO-2's schedule message. PO-1 passes because its operation bill
        // carries a scheduledetail for row 11. PO-2 has an executeschedule in store but nothing
        // edited in the operation.
        assertEquals(List.of("PO-3: 行状态为正常的分录才需要反馈执行进度。", "PO-4: 单据状态为已审核或变更中时才需要反馈执行进度。",
                "PO-2: 请先维护执行进度和进度详情。"), validate("""
            {scp_order: [{id: 3, billno: 'PO-3', billstatus: 'C', materialentry: [{id: 31, entrystatus: 'B'}]},
                         {id: 4, billno: 'PO-4', billstatus: 'A', materialentry: [{id: 41, entrystatus: 'A'}]},
                         {id: 1, billno: 'PO-1', billstatus: 'C', materialentry: [{id: 11, entrystatus: 'A', executeschedule: {id: 5}}]},
                         {id: 2, billno: 'PO-2', billstatus: 'C', materialentry: [{id: 21, entrystatus: 'A', executeschedule: {id: 6}}]}]}""",
                "scp_order", "execsche", "ScpOrderExecscheValidtor",
                "bills: [{id: 3}, {id: 4}, {id: 1, materialentry: [{id: 11, scheduledetail: 'half done'}]}, {id: 2}]"));
    }

    @Test
    void initiateChangeNamesEachShippedRow() {
        // Each PO-1 row at rowlogstatus 'C', 'D' or 'E' gets its own message, naming the order and
        // the row's number and name. These come from material, or from goods when the row has no
        // material. The last row has neither, so both fields are empty. The row at 'A', and PO-2's
        // empty rowlogstatus, pass.
        assertEquals(List.of("PO-1: [PO-1，M5，Bolt]：全部发货，不能发起交期变更。", "PO-1: [PO-1，G6，Nut]：部分收货，不能发起交期变更。",
                "PO-1: [PO-1，，]：全部收货，不能发起交期变更。"), validate("""
            {scp_order: [{id: 1, billno: 'PO-1', billstatus: 'C', materialentry: [
                {rowlogstatus: 'C', material: {id: 5, number: 'M5', name: 'Bolt'}}, {rowlogstatus: 'D', goods: {id: 6, number: 'G6', name: 'Nut'}},
                {rowlogstatus: 'A'}, {rowlogstatus: 'E'}]},
              {id: 2, billno: 'PO-2', billstatus: 'C', materialentry: [{rowlogstatus: ''}]}]}""",
                "scp_order", "initiatechange", "ScpOrdChangeInitiateChangeValidator", "ids: [1, 2]"));
    }

    @Test
    void initiateChangeIsRefusedForTheOrderWithAnOpenChangeAndForEachOrderNotAudited() {
        // Only PO-2 is tied to change 7, through an entry row with srcbilltype scp_order and
        // srcbillid 2, and that change's cfmstatus is 'A'. PO-3 is refused for billstatus 'A'.
        // PO-1 passes.
        assertEquals(List.of("PO-2: 订单已有进行中的变更单，请先处理。", "PO-3: 单据状态不为“已审核”。"), validate("""
            {scp_order: [{id: 1, billno: 'PO-1', billstatus: 'C', materialentry: [{rowlogstatus: 'A'}]},
                         {id: 2, billno: 'PO-2', billstatus: 'C', materialentry: [{rowlogstatus: 'A'}]},
                         {id: 3, billno: 'PO-3', billstatus: 'A', materialentry: [{rowlogstatus: 'A'}]}],
             scp_ordchange: [{id: 7, pobillno: 'PO-2', cfmstatus: 'A', entryentity: [{srcbilltype: 'scp_order', srcbillid: 2}]}]}""",
                "scp_order", "initiatechange", "ScpOrdChangeInitiateChangeValidator", "ids: [1, 2, 3]"));
    }

    @Test
    void changeUnauditIsRefusedWhenAnotherChangeOfTheOrderIsOpen() {
        // OC-1 is refused because OC-2, of the same PO-1, is still at 'A'. OC-3 has no other
        // change. OC-4 also has an open sibling, OC-5, yet draws no message. The only data that
        // sets it apart is the wf_process row whose businesskey is '4'.
        assertEquals(List.of("OC-1: 订单已有进行中的变更单，请先处理。"), validate("""
            {scp_ordchange: [
               {id: 1, billno: 'OC-1', pobillno: 'PO-1', billstatus: 'C', cfmstatus: 'C', origin: '1'},
               {id: 2, billno: 'OC-2', pobillno: 'PO-1', billstatus: 'A', cfmstatus: 'A', origin: '1'},
               {id: 3, billno: 'OC-3', pobillno: 'PO-2', billstatus: 'C', cfmstatus: 'C', origin: '1'},
               {id: 4, billno: 'OC-4', pobillno: 'PO-3', billstatus: 'C', cfmstatus: 'C', origin: '1'},
               {id: 5, billno: 'OC-5', pobillno: 'PO-3', billstatus: 'A', cfmstatus: 'A', origin: '1'}],
             wf_process: [{businesskey: '4'}]}""", "scp_ordchange", "unaudit", "ScpOrdChangeUnAuditValidator", "ids: [1, 3, 4]"));
    }

    @Test
    void unconfirmIsRefusedWithDownstreamBillsOfBothKinds() {
        // SO-100 holds two rows of PO-1, yet the bill is listed only once. The two downstream
        // records differ by tarbilltype and are reported under the two captions given in names.
        // PO-2 has no downstream rows and passes.
        assertEquals(List.of("PO-1: 存在下游单据“发货单”,不能反确认。发货单SO-100", "PO-1: 存在下游单据“验收申请单”,不能反确认。验收申请单AA-200"),
                validate("""
            {scp_order: [{id: 1, billno: 'PO-1', materialentry: [{poentryid: '11'}, {poentryid: '12'}]},
                         {id: 2, billno: 'PO-2', materialentry: [{poentryid: '21'}]}],
             scp_saloutstock: [
               {id: 100, billno: 'SO-100', tarbilltype: '1', materialentry: [{poentryid: '11', srcbillid: '1'}, {poentryid: '12', srcbillid: '1'}]},
               {id: 200, billno: 'AA-200', tarbilltype: '2', materialentry: [{poentryid: '11', srcbillid: '1'}]}]}""",
                "scp_order", "unconfirm", "ScpOrderUnConfirmValidator", "ids: [1, 2]"));
    }
}
