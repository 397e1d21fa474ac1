/*
 * Audits and unaudits two delivery-schedule bills and reads back each row's promisestatus. run
 * puts the same two bills into every scenario without an operation type, and varies only the
 * operation key and the plug-in class.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class DeliveryScheduleTest {

    /**
     * DS-1 starts with rows in B and C and DS-2 with no status, so each test shows the value is
     * overwritten whatever it started as.
     */
    private static JsonNode run(String key, String plugin) {
        return Run.scenario("""
            {data: {scp_scheduledelivery: [
              {id: 1, billno: 'DS-1', materialentry: [{id: 11, promisestatus: 'B'}, {id: 12, promisestatus: 'C'}]},
              {id: 2, billno: 'DS-2', materialentry: [{id: 21, qty: 3}]}]},
             operation: {entity: 'scp_scheduledelivery', key: '%s', ids: [1, 2], plugins: ['kd.scm.scp.opplugin.%s']}}"""
                .formatted(key, plugin));
    }

    @Test
    void auditSetsEveryRowPromised() {
        JsonNode store = run("audit", "ScpDeliveryScheduleAuditOp").get("store");
        // Audit sets every row to D and sets DS-2's bill status to C.
        assertEquals("D D D C", store.at("/scp_scheduledelivery/0/materialentry/0/promisestatus").asText() + " "
                + store.at("/scp_scheduledelivery/0/materialentry/1/promisestatus").asText() + " "
                + store.at("/scp_scheduledelivery/1/materialentry/0/promisestatus").asText() + " "
                + store.at("/scp_scheduledelivery/1/billstatus").asText());
    }

    @Test
    void unauditClearsThePromiseStatus() {
        JsonNode store = run("unaudit", "ScpDeliveryScheduleUnAuditOp").get("store");
        // Unaudit sets every row back to A, whatever it held before.
        assertEquals("A A A", store.at("/scp_scheduledelivery/0/materialentry/0/promisestatus").asText() + " "
                + store.at("/scp_scheduledelivery/0/materialentry/1/promisestatus").asText() + " "
                + store.at("/scp_scheduledelivery/1/materialentry/0/promisestatus").asText());
    }
}
