package kd.scm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

/**
 * 采购订单变更中
 */
public class PurOrderChangingUtil {

    public static Map<String, Boolean> purOrderIsChanging(List<String> billNos) {
        throw new UnsupportedOperationException("pending: order confirm");
    }

    public static List<Object> filterChangingOrders(BeforeBuildRowConditionEventArgs e) {
        throw new UnsupportedOperationException("pending: push");
    }

    public static String buildIdFilterPrefix(List<Object> pks) {
        throw new UnsupportedOperationException("pending: push");
    }
}
