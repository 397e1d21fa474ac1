/*
 * Maps bill statuses to the single-letter codes stored on bills: saved, audited and changed.
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C"),
    CHANGED("E");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
