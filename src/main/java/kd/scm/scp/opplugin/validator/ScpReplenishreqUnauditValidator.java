/*
 * Blocks the cancel-ordering unaudit of replenishment requests that already have a purchase order.
 * The ids of the bills are passed to the business-flow tracker to find downstream pm_purorderbill
 * ids. Those orders are queried for their status and the source bill id of each entry. Any request
 * whose linked order has a status other than "A" gets an error.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ScpReplenishreqUnauditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Ids are collected into a set, so duplicate bills are looked up once.
        Set<Long> idSet = new HashSet<>(1024);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            idSet.add(billEntity.getLong("id"));
        }

        //根据补货申请单的单据id 查询下游采购订单pm_purorderbill 如果有且采购订单的状态不为A 则报错
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pur_replenishreq", idSet.toArray(new Long[0]));
        // With no pm_purorderbill key the result is null, and the block is skipped, so every bill
        // passes.
        HashSet<Long> orderIds = targetBills.get("pm_purorderbill");
        if (null != orderIds && orderIds.size() > 0){
            Map<String, String> reqId_billstatus = new HashMap<>(1024);
            QFilter qFilter = new QFilter("id", "in", orderIds);
            // The query returns one row per order entry, so an order with several entries gives
            // several rows.
            DynamicObjectCollection pmorders = QueryServiceHelper.query("pm_purorderbill","billstatus,billentry.srcbillid srcbillid",qFilter.toArray());
            for (DynamicObject order : pmorders) {
                // One status is kept per source id. When several rows share a srcbillid, a status
                // other than "A" is kept over "A", whichever row is read last.
                if (!"A".equals(order.getString("billstatus")) || !reqId_billstatus.containsKey(order.getString("srcbillid"))) {
                    reqId_billstatus.put(order.getString("srcbillid"), order.getString("billstatus"));
                }
            }

            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                // Looked up by the id as a string. A request with no linked order gets null and
                // passes.
                String billstatus = reqId_billstatus.get(billEntity.getString("id"));
                if (null != billstatus && !billstatus.equals("A")){
                    String msg = ResManager.loadKDString("已订货的单据不能撤销订货。如需修改，请联系采购员删除关联订单。","ScpReplenishreqUnauditValidator_1","scm-scp-opplugin",new Object[0]);
                    addErrorMessage(entity, msg);
                }
            }

        }
    }

}
