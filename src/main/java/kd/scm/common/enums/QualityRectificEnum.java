/*
 * Gives the stored codes of the two quality-rectification stages that wait for feedback or for
 * renewed feedback.
 */
package kd.scm.common.enums;

/**
 * 质量整改阶段状态
 */
public enum QualityRectificEnum {
    PENDINGFEEDBACK("B"),
    PENDINGREFEEDBACK("D");

    private final String value;

    QualityRectificEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
