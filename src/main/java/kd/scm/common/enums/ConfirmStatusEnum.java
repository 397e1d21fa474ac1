/*
 * Gives the stored code for the unconfirmed state of a bill's confirm status.
 */
package kd.scm.common.enums;

/**
 * 确认状态
 */
public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
