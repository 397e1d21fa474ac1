/*
 * Hooks the invoice "submit" operation in the same staged way as the save plugin, with two
 * differences in what it does. Before the transaction it checks goods line quantities and strips
 * the returned marker from each valid bill's number. beginOperationTransaction collects ids tied
 * to entries being removed and stores them as JSON option variables; endOperationTransaction reads
 * them back under the same keys and rolls back related amounts and deduction bindings. Unlike
 * save, it does not update the invoice's own amounts and quantities or touch ECCheckHelper.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.invoice.PurInvoiceUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 发票提交操作
 */
public class ScpInvoiceSubmitOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // filds and e.getFieldKeys() are the same list, so every add below goes into one field set;
    // billno is added because the number is rewritten before the transaction.
    List<String> filds = e.getFieldKeys();
    filds.add("billno");
    //对账单相关字段
    e.getFieldKeys().add("entryentity1.qty1");
    e.getFieldKeys().add("entryentity1.taxamount1");
    e.getFieldKeys().add("entryentity1.poentryid1");
    e.getFieldKeys().add("entryentity1.srcbilltype1");
    e.getFieldKeys().add("entryentity1.srcentryid1");
    e.getFieldKeys().add("entryentity1.linetype1");
    e.getFieldKeys().add("entryentity1.srcbillid1");
    e.getFieldKeys().add("entryentity1.checkbillno1");
    e.getFieldKeys().add("entryentity1.actchecktaxamount");

    //扣款单相关字段
    e.getFieldKeys().add("deductentry.qtyde");
    e.getFieldKeys().add("deductentry.srcbilltypede");
    e.getFieldKeys().add("deductentry.srcbillidde");
    e.getFieldKeys().add("deductentry.srcentryidde");
    e.getFieldKeys().add("deductentry.deducttaxamount");
    e.getFieldKeys().add("deductentry.upstreamentryidde");
    e.getFieldKeys().add("deductentry.entrystatusde");
    e.getFieldKeys().add("entryentity1.entrystatus1");
    e.getFieldKeys().add("srcinvtype");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    // Same batch check as in save: one call for all bills, then each bill receives only its own
    // non-empty message.
    e.getValidators().add(new AbstractValidator() {
      @Override
      public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        List<DynamicObject> dyoList = new ArrayList<>(8);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
          DynamicObject bill = extendedDataEntity.getDataEntity();
          dyoList.add(bill);
        }
        Map<DynamicObject, StringBuilder> messages = RelateInvoiceWriteBackUtil.checkRelateTaxAmount(dyoList);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
          StringBuilder sb = messages.get(extendedDataEntity.getDataEntity());
          if (sb.length() > 0) {
            addErrorMessage(extendedDataEntity, sb.toString());
          }
        }
      }
    });
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    DynamicObject[] objs = e.getDataEntities();
    // The quantity check gets every data entity, while the number cleanup below covers only the
    // entities that passed validation.
    PurInvoiceUtil.checkGoodsLineQuantity(e, objs);

    List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
    for (ExtendedDataEntity dataEntity : dataEntitys) {
      DynamicObject data = dataEntity.getDataEntity();
      //去掉单据编号中的打回标记
      data.set("billno", getNumberStr(data));
    }
  }


  /**
   * A null bill number stays null; otherwise every occurrence of the loaded marker text is
   * removed, so "INV001(已打回)" becomes "INV001" and a number without the marker is returned
   * unchanged.
   */
  private String getNumberStr(DynamicObject data) {
    if (data.get("billno") == null) {
      return null;
    }
    String billno = data.get("billno").toString();
    //去掉（已打回）标记
    billno = billno.replace(ResManager.loadKDString("(已打回)", "ScpInvoiceSubmitOp_0",
            "scm-scp-opplugin", new Object[]{}), "");
    return billno;
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    String operationKey = e.getOperationKey();
    DynamicObject[] invoiceObjects = e.getDataEntities();
    switch (operationKey) {
      // The braces give the submit case its own scope for the maps; the break after the block ends
      // the switch.
      case "submit": {
        // 获取被删除分录关联的采购入库/退货单
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        // 获取被删除分录关联的扣款分录id
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        // 获取被删除分录关联的索赔单
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // The maps start empty and are serialized right after, so this call's fill is what the end
        // stage restores; the keys set below must match the ones read there.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(invoiceObjects, tobeDelSrcEntryIdMap,
                tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap,
                "entryentity", "1");
        this.getOption().setVariableValue("tobeDelSrcEntryIds",
                SerializationUtils.toJsonString(tobeDelSrcEntryIdMap));
        this.getOption().setVariableValue("tobeDelDeductEntryIdMap",
                SerializationUtils.toJsonString(tobeDelDeductEntryIdMap));
        this.getOption().setVariableValue("tobeDelClaimSrcBillIdMap",
                SerializationUtils.toJsonString(tobeDelClaimSrcBillIdMap));
        // 平台交易 获取需要回写退回标识的扣款分录
        Set<Long> tobeDelCheckDeductEntryIds = new HashSet<>(8);
        // Fills the Long id set of deduction entries whose binding the end stage releases.
        RelateInvoiceWriteBackUtil.getDeleteEntrySrcEntryIds(invoiceObjects, tobeDelCheckDeductEntryIds);
        this.getOption().setVariableValue("tobeDelCheckDeductEntryIds",
                SerializationUtils.toJsonString(tobeDelCheckDeductEntryIds));
      }
      break;
    }
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    DynamicObject[] invoiceObjects = e.getDataEntities();
    String operationKey = e.getOperationKey();
    switch (operationKey) {
      case "submit":
        // 发票删除分录回退计算，对账单、扣款单，索赔单
      {
        // A blank variable leaves the map empty, and the write-back below still runs; only
        // Map.class is passed to the parser, so the declared value types are not checked at
        // runtime.
        String tobeDelSrcEntryIds = this.getOption().getVariableValue("tobeDelSrcEntryIds");
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelSrcEntryIds)) {
          Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelSrcEntryIds, Map.class);
          tobeDelSrcEntryIdMap.putAll(map);
        }
        String tobeDelDeductEntryIds = this.getOption().getVariableValue("tobeDelDeductEntryIdMap");
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelDeductEntryIds)) {
          Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelDeductEntryIds, Map.class);
          tobeDelDeductEntryIdMap.putAll(map);
        }
        String tobeDelClaimBillIds = this.getOption().getVariableValue("tobeDelClaimSrcBillIdMap");
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(tobeDelClaimBillIds)) {
          Map<String, Set<String>> map = SerializationUtils.fromJsonString(tobeDelClaimBillIds, Map.class);
          tobeDelClaimSrcBillIdMap.putAll(map);
        }
        // Rolls back the related amounts for removed entries with the add operation, using the
        // three restored maps.
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects),
                tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
      }
      // 平台交易 释放被删除分录的绑定
      {
        String tobeDelCheckDeductEntryIds = this.getOption()
                .getVariableValue("tobeDelCheckDeductEntryIds");
        Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
        if (StringUtils.isNotBlank(tobeDelCheckDeductEntryIds)) {
          Set<Long> set = SerializationUtils.fromJsonString(tobeDelCheckDeductEntryIds, Set.class);
          tobeDelCheckDeductEntryIdSet.addAll(set);
        }
        // Releases the bindings of the restored deduction entry ids; after this block control
        // falls into default, which only breaks.
        RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(invoiceObjects,
                tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.ADD_OP);
      }
      default:
        break;
    }
  }

}
