package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamUtil;

/**
 * 发货单
 */
public class ScpSalOutStockBillHelper {

    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(DynamicObject[] bills, BillStatusEnum status) {
        throw new UnsupportedOperationException("pending: delivery");
    }

    public static Map<String, String> assembleAutoExtEntryPro() {
        throw new UnsupportedOperationException("pending: delivery");
    }

    /** The consumption moment (system parameter consumemoment); null when it is not set. */
    public static String getConsumeMoment() {
        return ParamUtil.getParamValue("consumemoment", null);
    }

    public static List<DynamicObject> buildDynamicObjectData(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }
}
