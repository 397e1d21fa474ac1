// Stand-in for the platform: tracing; spans are opened and closed, nothing is sent.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
