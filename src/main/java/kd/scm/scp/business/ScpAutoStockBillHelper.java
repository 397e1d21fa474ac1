/*
 * Reads the organization parameters autoreceipt and autoreceiptnotice into a yes or no per
 * organization id through one shared lookup.
 */
package kd.scm.scp.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.scm.common.util.ParamUtil;

/**
 * 自动收货、自动生成收货通知的组织参数
 */
public class ScpAutoStockBillHelper {

    public static Map<Long, Boolean> verifyAutoReceiptBill(Collection<Long> orgIds) {
        return orgParam(orgIds, "autoreceipt");
    }

    public static Map<Long, Boolean> verifyAutoReceiptNoticeBill(Collection<Long> orgIds) {
        return orgParam(orgIds, "autoreceiptnotice");
    }

    private static Map<Long, Boolean> orgParam(Collection<Long> orgIds, String number) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            String value = ParamUtil.getParamValue(number, orgId);
            // Only "true" in any case, or "1", counts as yes; any other value, null included, is
            // no. Duplicate ids collapse to one entry.
            result.put(orgId, "true".equalsIgnoreCase(value) || "1".equals(value));
        }
        return result;
    }
}
