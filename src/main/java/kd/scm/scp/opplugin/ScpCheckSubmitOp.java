/*
 * Submits check bills. It loads every field of the bill type and validates with the save
 * validator, a match-quantity validator and a combined tax-amount and deduction check. In the
 * transaction it applies pending unmatched quantities and recalculates unmatched amounts. As in
 * the save operation, source ids of entries to remove travel from beginOperationTransaction to
 * endOperationTransaction as JSON option variables, and the end step writes related amounts and
 * quantities back with ADD_OP. No order-check refresh happens here.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.scp.opplugin.validator.ScpCheckMatchQtyValidator;
import kd.scm.scp.opplugin.validator.ScpCheckSaveValidator;

public final class ScpCheckSubmitOp extends AbstractOperationServicePlugIn {
    private static final String PUR_ENTRYENTITY = "entryentity1";
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of billEntityType is added instead of a fixed list, so each validator and
        // calculation below finds what it reads already loaded.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new ScpCheckSaveValidator());

        // 校验匹配数量
        e.getValidators().add(new ScpCheckMatchQtyValidator());

        // 校验关联价税合计及扣款
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<DynamicObject> dyoList = new ArrayList<>(8);
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    dyoList.add(bill);
                }
                // Tax amounts are checked for the whole batch in one call, while deductions are
                // checked one bill at a time through a single-element list.
                Map<DynamicObject, StringBuilder> messages = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(dyoList, "scp_check", PUR_ENTRYENTITY, PUR_ENTRYENTITY_SUFFIX);
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    StringBuilder sb = messages.get(extendedDataEntity.getDataEntity());
                    if (sb.length() > 0) {
                        // Both messages go to the bill they name, so one bill may carry two
                        // messages.
                        this.addErrorMessage(extendedDataEntity, sb.toString());
                    }
                    StringBuilder sb1 = PurCheckMappingUtils.validateDeduction(Collections.singletonList(extendedDataEntity.getDataEntity()), PUR_ENTRYENTITY, PUR_ENTRYENTITY_SUFFIX);
                    if(sb1.length()>0){
                        this.addErrorMessage(extendedDataEntity,sb1.toString());
                    }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();

        // Built from the suffix, so the property name is "unmatchqty1".
        final String unMatchQtyProName = "unmatchqty" + PUR_ENTRYENTITY_SUFFIX;
        DynamicProperty unMatchQtyPro = null;

        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        // result only serves tryGetVariableValue's existence test. The value actually applied is
        // read again with getVariableValue.
        RefObject<String> result = new RefObject();
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
            // The property is taken from each bill's row-collection type before its rows are
            // scanned.
            unMatchQtyPro = rows.getDynamicObjectType().getProperty(unMatchQtyProName);
            for (DynamicObject row : rows) {
                String entryId = row.getString("id");
                // An option variable named by a row id carries a new unmatched quantity as a
                // decimal string. For example, variable "1001" set to "5.00" sets unmatchqty1 of
                // row 1001 to 5.00. Rows without such a variable keep their value, and a
                // non-numeric string makes new BigDecimal throw NumberFormatException.
                if (this.getOption().tryGetVariableValue(entryId, result)) {
                    String needUpdateQtyString = this.getOption().getVariableValue(entryId);
                    if (needUpdateQtyString != null) {
                        unMatchQtyPro.setValue(row, new BigDecimal(needUpdateQtyString));
                    }
                }
            }
            // 计算分录未匹配金额
            iCalDynamic.calEntryUnmatchAmt(bill, PUR_ENTRYENTITY);
            // The recalculation runs after the quantities above are set, so it sees the updated
            // unmatchqty1 values.
            iCalDynamic.calEntryUnmatchAmount(bill, PUR_ENTRYENTITY);
        }

        // 记录待删除分录的源单信息，供事务结束时回写
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // Fills the three to-be-removed maps, which are serialised below because
        // endOperationTransaction runs as a separate call.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(dynamicObjects, tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap,
                tobeDelClaimSrcBillIdMap, "entryentity", PUR_ENTRYENTITY_SUFFIX);

        this.getOption().setVariableValue("tobeDelSrcEntryIds", SerializationUtils.toJsonString(tobeDelSrcEntryIdMap));
        this.getOption().setVariableValue("tobeDelSrcBillIds", SerializationUtils.toJsonString(tobeDelClaimSrcBillIdMap));
        this.getOption().setVariableValue("tobeDelDeductEntryIdMap", SerializationUtils.toJsonString(tobeDelDeductEntryIdMap));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();

        // A blank variable, for example when beginOperationTransaction stored nothing under that
        // name, leaves the matching map empty.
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
        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(dynamicObjects), tobeDelSrcEntryIdMap,
                tobeDelSrcBillIdMap, tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.ADD_OP);

    }
}
