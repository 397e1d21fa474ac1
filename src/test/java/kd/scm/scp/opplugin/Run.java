/*
 * Helpers shared by the scenario tests. scenario runs one JSON scenario through host.Runner, and
 * values and messages turn its output into strings for assertions.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import host.Runner;

/** Runs a scenario through the host runner and reads what it printed. */
final class Run {

    private Run() {
    }

    static JsonNode scenario(String json) {
        try {
            return Runner.run(json);
        } catch (Exception e) {
            // Wraps any failure as unchecked, so test methods and static helpers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** The values at the JSON paths, numbers in plain notation without trailing zeros, joined by spaces. */
    static String values(JsonNode out, String... paths) {
        List<String> values = new ArrayList<>();
        for (String path : paths) {
            JsonNode v = out.at(path);
            // stripTrailingZeros makes 12.00 and 12 both read "12". Non-numbers, including missing
            // paths, use asText.
            values.add(v.isNumber() ? v.decimalValue().stripTrailingZeros().toPlainString() : v.asText());
        }
        return String.join(" ", values);
    }

    /** "bill: text" of every message. */
    static List<String> messages(JsonNode out) {
        List<String> texts = new ArrayList<>();
        // Each message must carry bill and text fields. Otherwise get returns null and this line
        // throws.
        out.get("messages").forEach(m -> texts.add(m.get("bill").asText() + ": " + m.get("text").asText()));
        return texts;
    }
}
