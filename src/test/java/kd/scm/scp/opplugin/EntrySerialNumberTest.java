/*
 * Saves serial numbers for one delivery entry through the save plug-in and its validator, then
 * checks either the stored relation or the refusal messages. save builds the entry for bill 100
 * entry 101, whose material 501 has master id 500. It saves against one existing relation holding
 * OLD and one serial file, SN9, on material 500.
 */
package kd.scm.scp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class EntrySerialNumberTest {

    /**
     * qty is the serial count declared on the entry; it is compared with the numbers entered, and
     * each row gets seq from 1 and invorg 9.
     */
    private static JsonNode save(int qty, String... numbers) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            rows.append("{seq: ").append(i + 1).append(", snnumber: '").append(numbers[i]).append("', invorg: {id: 9}},");
        }
        return Run.scenario("""
            {data: {bd_snmainfile: [{id: 1, number: 'SN9', material: {id: 500, name: 'Bolt'}}],
                    sbs_billsnrelation: [{id: 2, billtype: 'scp_saloutstock', entrykey: 'materialentry', billid: 100, entryid: 101,
                       entryentity: [{snnumber: 'OLD'}]}]},
             operation: {entity: 'scp_entryserialnumber', key: 'save', type: 'donothing',
               plugins: ['kd.scm.scp.opplugin.ScpEntrySerialNumberSaveOp'],
               validators: ['kd.scm.scp.opplugin.validator.ScpEntrySerialNumberSaveValidaotr'],
               bills: [{billno: 'E', billtype: 'scp_saloutstock', billid: 100, entryid: 101, qty: %d,
                        material: {id: 501, masterid: {id: 500}}, entryentity: [%s]}]}}""".formatted(qty, rows));
    }

    @Test
    void saveReplacesTheRowsSerialNumbersSkippingBlanks() {
        // The blank number is skipped, leaving two numbers, which matches qty 2. The existing
        // relation for bill 100 entry 101 is rewritten in place of OLD, not added as a second
        // relation.
        JsonNode out = save(2, "SN1", " ", "SN2");
        JsonNode relations = out.at("/store/sbs_billsnrelation");
        assertEquals(1, relations.size());
        assertEquals("SN1 SN2 2", relations.at("/0/entryentity/0/snnumber").asText() + " "
                + relations.at("/0/entryentity/1/snnumber").asText() + " " + relations.at("/0/entryentity").size());
        assertEquals("A 9", relations.at("/0/entryentity/0/handlestatus").asText() + " "
                + relations.at("/0/entryentity/0/invorg").asText());
    }

    @Test
    void repeatsCountAndNumbersOnFileAreRefused() {
        // With qty 3 and SN1 entered twice, both the repeat at row 2 and the count check fail. SN9
        // is refused because it is on file for material 500, the master id of the entry's
        // material.
        JsonNode out = save(3, "SN1", "SN1", "SN9");
        assertEquals(List.of("E: 第2行，序列号SN1重复。", "E: “序列号数量”和所录入的序列号数量不一致。",
                "E: 序列号SN9在物料“Bolt”中已存在。"), Run.messages(out));
        // A refused save leaves the old relation unchanged.
        assertEquals("OLD", out.at("/store/sbs_billsnrelation/0/entryentity/0/snnumber").asText());
    }
}
