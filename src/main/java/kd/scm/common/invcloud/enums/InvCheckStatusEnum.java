/*
 * Gives the stored code of the invoice check status that means the check passed.
 */
package kd.scm.common.invcloud.enums;

/**
 * 发票查验状态
 */
public enum InvCheckStatusEnum {
    PASS("1");

    private final String val;

    InvCheckStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
