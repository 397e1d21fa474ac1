/*
 * Scenario tests for the chasing plan feedback and supplier confirmation plug-ins, checked through
 * the returned messages, the processed bills and the stored rows.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class ChasingPlanTest {

    @Test
    void feedbackNeedsAnAuditedPlanWithARowToAnswer() {
        // CP-1 passes with purchaser status C; CP-2 differs only by purchaser status B and fails;
        // CP-3 is reported only for its bill status A.
        JsonNode out = Run.scenario("""
            {data: {scp_chasingplan: [
              {id: 1, billno: 'CP-1', billstatus: 'C', materialentry: [{suppliercfmstatus: 'B', purcfmstatus: 'C'}]},
              {id: 2, billno: 'CP-2', billstatus: 'C', materialentry: [{suppliercfmstatus: 'B', purcfmstatus: 'B'}]},
              {id: 3, billno: 'CP-3', billstatus: 'A', materialentry: [{suppliercfmstatus: 'A'}]}]},
             operation: {entity: 'scp_chasingplan', key: 'feedback', ids: [1, 2, 3],
               plugins: ['kd.scm.scp.opplugin.ScpChasingPlanFeedbackOp']}}""");
        assertEquals(List.of("CP-2: 追料计划CP-2：只有确认状态=待确认或者企业确认状态=已打回的数据，才允许操作。",
                "CP-3: 单据状态为已审核才能反馈。"), Run.messages(out));
        // Only the bill without a message is processed.
        assertEquals("[\"CP-1\"]", out.get("processed").toString());
    }

    @Test
    void supplierConfirmFlagsChangedRowsAndResetsBuyerConfirmation() {
        // Row 1 of CP-1 changes quantity 12 to 10, row 2 keeps 5 against 5.00, and row 3 is in
        // supplier status A.
        JsonNode out = Run.scenario("""
            {data: {scp_chasingplan: [{id: 1, billno: 'CP-1', materialentry: [
              {suppliercfmstatus: 'B', purcfmstatus: 'C', promiseqty: 10, chaseqty: 12, promisedate: '2026-12-20', chasedate: '2026-12-20'},
              {suppliercfmstatus: 'B', purcfmstatus: 'C', promiseqty: 5, chaseqty: 5.00, promisedate: '2026-12-21', chasedate: '2026-12-21'},
              {suppliercfmstatus: 'A', purcfmstatus: 'C', promiseqty: 1, chaseqty: 9, promisedate: '2026-12-22', chasedate: '2026-12-23'}]},
              {id: 2, billno: 'CP-2', materialentry: [
              {suppliercfmstatus: 'B', purcfmstatus: 'C', promiseqty: 3, chaseqty: 4, promisedate: '2026-12-20', chasedate: '2026-12-20'}]}]},
             operation: {entity: 'scp_chasingplan', key: 'suppliercfm', type: 'save', ids: [1, 2],
               plugins: ['kd.scm.scp.opplugin.ScpChasingPlanComfirmFeedbackOp']}}""");
        JsonNode rows = out.at("/store/scp_chasingplan/0/materialentry");
        // Only the changed row is flagged isadjust; 5 and 5.00 count as equal, and the row in
        // supplier status A is not touched.
        assertEquals("true null null", rows.get(0).get("isadjust") + " " + rows.get(1).get("isadjust") + " " + rows.get(2).get("isadjust"));
        // Both rows in supplier status B are reset to purchaser status A, whether changed or not,
        // while row 3 keeps C.
        assertEquals("A A C", rows.get(0).get("purcfmstatus").asText() + " " + rows.get(1).get("purcfmstatus").asText()
                + " " + rows.get(2).get("purcfmstatus").asText());
        // CP-2 changes quantity 4 to 3 and is handled the same way within the same batch.
        assertEquals("true A", Run.values(out, "/store/scp_chasingplan/1/materialentry/0/isadjust", "/store/scp_chasingplan/1/materialentry/0/purcfmstatus"));
    }
}
