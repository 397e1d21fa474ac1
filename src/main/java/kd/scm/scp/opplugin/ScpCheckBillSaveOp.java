/*
 * Saves check bills in three stages that share state through option variables. Validation runs
 * ScpCheckSaveValidator and then a related-tax-amount check per bill. beginOperationTransaction
 * recalculates unmatched values on the purchase rows and stores the source ids of entries to be
 * removed as JSON in three option variables. endOperationTransaction reads these back, writes
 * related amounts and quantities to the sources with ADD_OP, and then refreshes the order-check
 * bills. The begin step must run first; otherwise the end step finds blank variables and works
 * with empty maps.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.scp.opplugin.validator.ScpCheckSaveValidator;

public class ScpCheckBillSaveOp extends AbstractOperationServicePlugIn {
    private static final String PUR_ENTRYENTITY = "entryentity1";
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Loads the purchase-row fields (suffix "1") for quantity, source link, status, discount
        // and tax amounts. It also loads the currency, the checksource flag and the deduction-row
        // fields that later steps read.
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".qty1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".srcbilltype1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".srcentryid1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".srcbillid1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".entrystatus1");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".discounttype1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".dctrate1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".dctamount1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".actchecktaxamount");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".taxamount1");
        e.getFieldKeys().add("checksource");
        e.getFieldKeys().add("deductentry.qtyde");
        e.getFieldKeys().add("deductentry.srcbilltypede");
        e.getFieldKeys().add("deductentry.srcbillidde");
        e.getFieldKeys().add("deductentry.srcentryidde");
        e.getFieldKeys().add("deductentry.entrystatusde");
        e.getFieldKeys().add("deductentry.deducttaxamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators, the save validator and the anonymous tax-amount validator are added
        // in that order.
        super.onAddValidators(e);

        e.addValidator(new ScpCheckSaveValidator());

        // 校验关联价税合计
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // All bills go into one list so checkRelateTaxAmount is called once for the batch.
                // Each bill's message is then looked up by its own DynamicObject.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<DynamicObject> dyoList = new ArrayList<>(8);
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    dyoList.add(bill);
                }
                Map<DynamicObject, StringBuilder> messages = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(dyoList, "scp_check",
                        PUR_ENTRYENTITY, PUR_ENTRYENTITY_SUFFIX);
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    StringBuilder sb = messages.get(extendedDataEntity.getDataEntity());
                    // An empty builder means no problem was found for that bill, so no error is
                    // added.
                    if (sb.length() > 0) {
                        // The message is attached to the bill whose rows it names.
                        this.addErrorMessage(extendedDataEntity, sb.toString());
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkObjs = e.getDataEntities();

        // Each of the three variables is read under the same name it was written under in
        // beginOperationTransaction. A blank value leaves its map empty.
        String tobeDelSrcEntryIds = this.getOption().getVariableValue("tobeDelSrcEntryIds");
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcEntryIds)) {
            Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelSrcEntryIds, HashMap.class);
            tobeDelSrcEntryIdMap.putAll(map);
        }

        String tobeDelSrcBillIds = this.getOption().getVariableValue("tobeDelSrcBillIds");
        Map<String, Set<String>> tobeDelSrcBillIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcBillIds)) {
            Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelSrcBillIds, HashMap.class);
            tobeDelSrcBillIdMap.putAll(map);
        }

        String tobeDelDeductEntryIds = this.getOption().getVariableValue("tobeDelDeductEntryIdMap");
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelDeductEntryIds)) {
            Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelDeductEntryIds, Map.class);
            tobeDelDeductEntryIdMap.putAll(map);
        }

        // 回写关联金额及数量
        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(checkObjs),
                tobeDelSrcEntryIdMap, tobeDelSrcBillIdMap, tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
        // 更新订单核对单
        this.updateOrderCheckData(Arrays.asList(checkObjs));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 计算分录未匹配金额
        DynamicObject[] checkObjs = e.getDataEntities();
        // One calculator is created and reused for every bill. Both unmatched values are
        // recomputed on the purchase rows before the entries are scanned for removal.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (DynamicObject checkObj : checkObjs) {
            iCalDynamic.calEntryUnmatchAmt(checkObj, PUR_ENTRYENTITY);
            iCalDynamic.calEntryUnmatchAmount(checkObj, PUR_ENTRYENTITY);
        }

        // 记录待删除分录的源单信息，供事务结束时回写
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // The helper fills the three maps from the bills. They are stored as JSON option variables
        // because these local maps are gone by the time endOperationTransaction runs as a separate
        // call.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(checkObjs, tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap,
                tobeDelClaimSrcBillIdMap, "entryentity", PUR_ENTRYENTITY_SUFFIX);

        this.getOption().setVariableValue("tobeDelSrcEntryIds", SerializationUtils.toJsonString(tobeDelSrcEntryIdMap));
        this.getOption().setVariableValue("tobeDelSrcBillIds", SerializationUtils.toJsonString(tobeDelClaimSrcBillIdMap));
        this.getOption().setVariableValue("tobeDelDeductEntryIdMap", SerializationUtils.toJsonString(tobeDelDeductEntryIdMap));
    }


    /**
     * 更新订单核对单
     *
     * @param checkDynamicList 核对单
     */
    protected void updateOrderCheckData(List<DynamicObject> checkDynamicList) {

        // Only bills whose checksource is not "1" have their purchase orders refreshed.
        List<DynamicObject> checkObjList = new ArrayList<>(8);

        for (DynamicObject checkObj : checkDynamicList) {
            String checkSource = checkObj.getString("checksource");
            if ("1".equals(checkSource)) {
                continue;
            }
            checkObjList.add(checkObj);
        }

        // The purchase order numbers become an "in" filter on billno, for example {billno: {in:
        // [A, B]}}, which updateOrderCheckentry applies to pur_ordercheck.
        List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[]{}),
                PUR_ENTRYENTITY, "pobillno1");
        Map<String, Map<String, Object>> param = new HashMap<>(1);
        Map<String, Object> billNoMap = new HashMap<>();
        billNoMap.put("in", poBillNoList);
        param.put("billno", billNoMap);
        OrderCheckUtil.updateOrderCheckentry("pur_ordercheck", param);

        // The same order numbers are then refreshed again under the "audit" key.
        OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, "audit");

    }
}
