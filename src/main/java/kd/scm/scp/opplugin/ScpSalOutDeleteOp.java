/*
 * Handles delete of a sales out-stock bill. At transaction end, it rebuilds per-order-entry basic
 * quantities from the deleted bills and writes them to the purchase orders with SAVE status, the
 * same write-back that save and submit perform. The begin and rollback hooks only defer to the
 * base class.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

public class ScpSalOutDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are added so they are loaded for the helper that builds the order-entry
        // quantity map.
        e.getFieldKeys().add("dsentryid"); // 采购协同订单明细
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("materialentry.poentryid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // No status filter is passed here, unlike audit, which passes AUDIT when it builds the
        // map.
        super.endOperationTransaction(e);
        // 从发货单行上的基本单位数量合计回写订单单行
        Map<String, BigDecimal> poEntryBasicQtyMap =
            ScpSalOutStockBillHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), null);
        // 采购订单
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.SAVE);

    }
}
