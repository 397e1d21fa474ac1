/*
 * Lists the logistics stages of an order, from confirmed through shipment, receipt and warehousing
 * to rejection. Each stage has a stored letter code and a display name, and fromVal finds a stage
 * by its code.
 */
package kd.scm.common.enums;

/**
 * 物流状态
 */
public enum LogisticsStatusEnum {
    CONFIRM("A", "已确认"),
    PARTOUTSTOCK("B", "部分发货"),
    ALLOUTSTOCK("C", "全部发货"),
    PARTRECEIPT("D", "部分收货"),
    ALLRECEIPT("E", "全部收货"),
    PARTINSTOCK("F", "部分入库"),
    ALLINSTOCK("G", "全部入库"),
    REJECT("H", "拒收");

    private final String val;
    private final String name;

    LogisticsStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The status with this value, or null. */
    public LogisticsStatusEnum fromVal(String value) {
        for (LogisticsStatusEnum status : values()) {
            // val is compared first, so a null value matches nothing and the method returns null.
            if (status.val.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
