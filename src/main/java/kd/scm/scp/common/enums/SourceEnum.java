/*
 * Source codes; getValue returns the stored string, which is "1" for PUR.
 */
package kd.scm.scp.common.enums;

/**
 * 来源
 */
public enum SourceEnum {
    PUR("1");

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
