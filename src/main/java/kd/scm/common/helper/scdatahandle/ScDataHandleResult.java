/*
 * Carries the fixed outcome of a data-handling scene: whether it succeeded, and a message that may
 * be null.
 */
package kd.scm.common.helper.scdatahandle;

/**
 * 数据处理结果
 */
public class ScDataHandleResult {

    private final boolean success;
    private final String message;

    public ScDataHandleResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
