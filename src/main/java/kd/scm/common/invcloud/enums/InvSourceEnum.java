/*
 * Gives the stored code that marks an invoice row as coming from the invoice cloud.
 */
package kd.scm.common.invcloud.enums;

/**
 * 发票来源
 */
public enum InvSourceEnum {
    INVOICECLOUD("2");

    private final String val;

    InvSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
