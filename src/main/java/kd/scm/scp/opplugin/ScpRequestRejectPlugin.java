/*
 * Runs on the reject operation of a request bill. Before the transaction, it writes the rejection
 * back to the linked orders. When a specific config is present, it also marks the source
 * refund-apply bills as confirmed. After the transaction, it sends each bill's purchaser a
 * message-center notice. onPreparePropertys adds the header and entry field keys these steps read.
 * The before-hook gathers the valid bills into one collection that both write-backs share. The
 * after-hook works bill by bill and skips any bill whose person or user id cannot be resolved.
 */
package kd.scm.scp.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.AfterSaleUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.MessageUtil;
import kd.scm.common.util.PurBizPersonUtil;

public class ScpRequestRejectPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(ScpRequestRejectPlugin.class);
    private static final String POBILLNO = "pobillno";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds supplier, person, billno and the materialentry source fields (srcbilltype,
        // srcbillid, qty) to the fields the operation loads, so the later hooks can read them.
        List<String> filds = e.getFieldKeys();
        filds.add(POBILLNO);
        filds.add("logstatus");
        filds.add("pobillid");
        filds.add("billno");
        filds.add("supplier");
        filds.add("person");
        filds.add("poentryid");
        filds.add("srcbilltype");
        filds.add("srcbillid");
        filds.add("materialentry");
        filds.add("qty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // Only entities that passed validation are collected, so invalid bills are left out of
        // both write-backs.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            dynamicObjectCollection.add(obj);
        }
        // The match ignores case, so any capitalization of the key triggers the write-back. Other
        // operation keys reach neither step.
        if ("reject".equalsIgnoreCase(key)) {
            String billType = this.billEntityType.getName();
            // Only the scp_request entity type has write-back logic. Any other type falls to the
            // default case and nothing happens.
            switch (billType) {
                case "scp_request":
                    AfterSaleUtil.writeBackMalOrderAndPurOrder(dynamicObjectCollection);
                    if (ApiConfigUtil.hasCQScmConfig()) {
                        // 客户退货申请单回写退货确认状态
                        updatePmPurRefundApplyBillConfirmStatus(dynamicObjectCollection);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gathers the source ids of every entry row whose source type is pm_purrefundapplybill, across
     * all given bills, and sends them in one service call with status "C". Two rows that point at
     * the same source bill add a single id, because the set drops duplicates. If no row qualifies,
     * no call is made.
     */
    private void updatePmPurRefundApplyBillConfirmStatus(DynamicObjectCollection dynamicObjectCollection) {
        Set<Long> pmPurRefundApplyBillIdSet = new HashSet<>();
        // 1. 取退回单内所有源单为客户退货申请单的源单id
        for (DynamicObject dyn : dynamicObjectCollection) {
            DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryDyn : entryentity) {
                if ("pm_purrefundapplybill".equals(entryDyn.get("srcbilltype"))) {
                    pmPurRefundApplyBillIdSet.add(entryDyn.getLong("srcbillid"));
                }
            }
        }
        // 2. 根据源单id集合，更新退货结果
        if (pmPurRefundApplyBillIdSet.size() > 0) {
            Map<Object, Object> params = new HashMap<>();
            // The id set is copied into a list before it goes into the parameter map for the
            // remote service.
            params.put("ids", new ArrayList<>(pmPurRefundApplyBillIdSet));
            params.put("status", "C");
            // Calls upRefundConfirmStatus of PmSupColService in the scmc cloud's pm app, with the
            // map as its only argument.
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService",
                    "upRefundConfirmStatus", new Object[]{params});
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // 打回消息
            DynamicObject person = bill.getDynamicObject("person");

            if (null == person) {
                continue;
            }

            // The person reference is resolved to a business person record through its primary
            // key, because the message needs that record's userId.
            DynamicObject bizPerson = PurBizPersonUtil.getPerson(person.getPkValue());

            // A bill whose business person is missing, or has no userId, is skipped silently and
            // gets no message.
            if (null == bizPerson || null == bizPerson.get("userId")) {
                continue;
            }

            // 定义消息对象
            MessageInfo messageInfo = new MessageInfo();

            messageInfo.setTitle(ResManager.loadKDString("订单被打回，请及时处理。", "ScpBillRejectPlugin_0", "scm-scp-opplugin",
                    new Object[0]));

            // yzj
            StringBuilder yzjMessage = new StringBuilder();
            // The localized text fills {0} with the bill number and {1} with the supplier's
            // display name. For example, bill SO-001 from supplier A gives the text with "SO-001"
            // and "A" in place.
            yzjMessage.append(MessageFormat
                    .format(ResManager.loadKDString("协同订单“{0}”被供应商“{1}”打回，请关注。", "ScpBillRejectPlugin_1",
                            "scm-scp-opplugin", new Object[0]), bill.getString("billno"),
                            MessageUtil.getDisplayName(bill, "supplier")));
            messageInfo.setContent(yzjMessage.toString());
            // Each message is sent as a plain message through the systempubacc public account to
            // exactly one user.
            messageInfo.setPubaccNumber("systempubacc");
            messageInfo.setMessageType("message");
            ArrayList<Long> userIds = new ArrayList<>();
            userIds.add(bizPerson.getLong("userId"));
            messageInfo.setUserIds(userIds);
            // Each bill gets its own send, so rejecting three qualifying bills in one batch sends
            // three messages.
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }
}
