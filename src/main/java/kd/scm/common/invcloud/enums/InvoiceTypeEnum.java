/*
 * Lists invoice type codes 26 to 30 as constants whose names carry the code, and each constant
 * returns its code as text.
 */
package kd.scm.common.invcloud.enums;

/**
 * 发票类型
 */
public enum InvoiceTypeEnum {
    INVOICETYPE26("26"),
    INVOICETYPE27("27"),
    INVOICETYPE28("28"),
    INVOICETYPE29("29"),
    INVOICETYPE30("30");

    private final String val;

    InvoiceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
