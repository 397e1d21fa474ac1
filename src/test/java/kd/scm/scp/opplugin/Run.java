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
            throw new IllegalStateException(e);
        }
    }

    /** "bill: text" of every message. */
    static List<String> messages(JsonNode out) {
        List<String> texts = new ArrayList<>();
        out.get("messages").forEach(m -> texts.add(m.get("bill").asText() + ": " + m.get("text").asText()));
        return texts;
    }
}
