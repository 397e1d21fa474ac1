/*
 * Blocks unauditing of scp_ordchange bills while their order has another change in progress. The
 * first loop keeps bills that are in billstatus C, are not in a workflow, and are not in cfmstatus
 * B or D, collecting their order and bill numbers. One query then finds changes with origin "1"
 * and a cfmstatus other than B and C on those orders. A kept bill in cfmstatus C whose order
 * number appears among them gets an error.
 */
package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IWorkflowService;

public class ScpOrdChangeUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<String> poBillNoList = new ArrayList<>();
        List<String> billNoList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scpOrdChangeDyn = dataEntity.getDataEntity();
            // Because || stops at the first true, the workflow service is asked only about bills
            // in billstatus C.
            if (!"C".equals(scpOrdChangeDyn.getString("billstatus"))
                // 跳过非已审核、流程处理中或确认状态为B/D的单据
                || ((IWorkflowService) ServiceFactory.getService(IWorkflowService.class))
                .inProcess(scpOrdChangeDyn.getString("id")) || "B".equals(scpOrdChangeDyn.getString("cfmstatus"))
                || "D".equals(scpOrdChangeDyn.getString("cfmstatus"))) {
                continue;
            }
            poBillNoList.add(scpOrdChangeDyn.getString("pobillno"));
            billNoList.add(scpOrdChangeDyn.getString("billno"));
        }
        QFilter qFilter = new QFilter("pobillno", "in", poBillNoList);
        qFilter.and(new QFilter("origin", "=", "1"));
        // Together these two filters exclude both B and C. A bill reported below is in C, so it
        // never matches itself, only another change on the same order.
        qFilter.and(new QFilter("cfmstatus", "!=", "B"));
        qFilter.and(new QFilter("cfmstatus", "!=", "C"));
        DynamicObjectCollection scpOrderChangeDynColl = QueryServiceHelper
            .query("scp_ordchange", "id,pobillno", new QFilter[] {qFilter});
        Set<String> changingPoBillNo = new HashSet<>();
        for (DynamicObject scpOrderChangeDyn : scpOrderChangeDynColl) {
            changingPoBillNo.add(scpOrderChangeDyn.getString("pobillno"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scpOrdChangeDyn = dataEntity.getDataEntity();
            if (changingPoBillNo.contains(scpOrdChangeDyn.getString("pobillno"))
                && billNoList.contains(scpOrdChangeDyn.getString("billno"))
                && "C".equals(scpOrdChangeDyn.getString("cfmstatus"))) {
                this.addErrorMessage(dataEntity, ResManager
                    .loadKDString("订单已有进行中的变更单，请先处理。", "ScpOrdChangeUnAuditValidator_0",
                        "scm-scp-opplugin"));
            }
        }
    }
}
