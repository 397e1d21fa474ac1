/*
 * Warns when a reconciliation row's unmatched quantity no longer equals the quantity its upstream
 * entry can still be matched against. It runs only for the agreecheck, confirm or submit operation
 * keys, or for the submit, statusconvert or audit operation types. A first pass groups the rows'
 * upstream entry ids by upstream bill type. A helper then returns the available basic quantity for
 * each entry id, and a second pass compares each row against it. The validated entities are rows
 * of entryentity1, as set by getEntityKey.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;

/**
 * 【对账单】匹配数量校验器
 */
public final class ScpCheckMatchQtyValidator extends AbstractValidator {
    
	@Override
	public void validate() {
		String operateType = getOperateType();
		String operateKey = this.getOperateKey();
		// 执行的操作
		Collection<String> operateKeys = new HashSet<>(16);
		operateKeys.add("agreecheck");
		operateKeys.add("confirm");
		operateKeys.add("submit");
		// 执行的操作类型
		Collection<String> operateTypes = new HashSet<>(16);
		operateTypes.add("submit");
		operateTypes.add("statusconvert");
		operateTypes.add("audit");

		// A matching key or a matching type is each enough on its own to run the check.
		if(!operateKeys.contains(operateKey) && !operateTypes.contains(operateType)) {
			return;
		}
		
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		
    	// 上游单据 ==》 上游分录ID
    	Map<String,Collection<Long>> checkData = new HashMap<>(1024);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject row = extendedDataEntity.getDataEntity();
			String srcBillType = row.getString("srcbilltype1");
			DynamicObject businesstype = row.getDynamicObject("businesstype_in1");
			// 来源于入库且为委外业务类型时，按许可模式改取对应的上游单据
			if(CheckUtils.isPurInstock(srcBillType) && BussinessTypeUtils.checkIsPmOmBussinessType(businesstype)) {
				int modeType = LicenseServiceHelper.getModeType();
				boolean isxk = modeType == 2 || modeType == 4;
				if(isxk) {
					srcBillType = "sfc_processsettlebill";//工序委外结算单
				}else {
					srcBillType = "im_mdc_omcmplinbill";
				}
				
			}
			Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
			if(stepSrcEntryIds == null) {
				stepSrcEntryIds = new HashSet<>(1024);
			}
			String srcEntryId = row.getString("srcentryid1");
			// Rows with an empty source entry id are left out, and a newly created set is put into
			// the map only once it holds an id.
			if(!srcEntryId.isEmpty()) {
				stepSrcEntryIds.add(Long.parseLong(srcEntryId));
				checkData.put(srcBillType,stepSrcEntryIds);
			}
		}
		if(CollectionUtils.isEmpty(checkData)) {
			return;
		}
    	// 上游分录ID ==》 可匹配基本数量
		Map<String,BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
		matchAvailableBasicQty.putAll(ScpAvailableStockBasicQtyHelper.assembleAvailableMatchQty(checkData));
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject row = extendedDataEntity.getDataEntity();
			// 未匹配数量
			BigDecimal unMatchQty = row.getBigDecimal("unmatchqty1");
			// 上游分录ID
			String srcEntryId = row.getString("srcentryid1");
			// 序号
			String seq = row.getString("seq");

			//匹配数量查询的是基本数量，单据上取得数量也是基本数量，不需要转换
			BigDecimal availableQty = matchAvailableBasicQty.getOrDefault(srcEntryId,unMatchQty);
			// 如果计算出来的可开票数量与未匹配数量不同，给出警告提示
			if (availableQty.compareTo(unMatchQty) != 0) {
				addMessage(extendedDataEntity,
						ResManager.loadKDString("第{0}行“可开票数量”已从{1}变成{2}。",
								"ScpCheckMatchQtyValidator_0", "scm-scp-opplugin",
								new Object[] { seq, unMatchQty.toPlainString(), availableQty.toPlainString() }),
						ErrorLevel.Warning);
			}
		}
	}
	
    public String getEntityKey() {
        // validate reads fields such as srcentryid1 and seq directly from each data entity, so it
        // relies on this key making those entities rows of entryentity1.
        return "entryentity1";
    }

    @Override
    public Set<String> preparePropertys() {
    	Set<String> propertys = super.preparePropertys();
        propertys.add(getEntityKey() + ".seq");
        propertys.add("linetype1");
        propertys.add("jointdatachannelid1");
        propertys.add("srcbilltype1");
        propertys.add("srcentryid1");
        propertys.add("unmatchqty1");
        propertys.add("businesstype_in1");
        return propertys;
    }

}
