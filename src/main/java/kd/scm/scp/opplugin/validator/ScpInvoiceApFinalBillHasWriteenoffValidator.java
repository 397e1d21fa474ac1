package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * @Description 校验应付单是否所有操作未做过冲销。 <br>
 */

public class ScpInvoiceApFinalBillHasWriteenoffValidator extends AbstractValidator {
	private static Log log = LogFactory.getLog(ScpInvoiceApFinalBillHasWriteenoffValidator.class);

	/**
	 * Checks the list rows selected for this operation. Selection comes from the option variable,
	 * not from dataEntities, so with no option or a blank value no entry counts as selected.
	 */
	public void validate() {
		String operateKey = getOperateKey();
		log.info("@@@kd.scm.pur.opplugin.validator.PurInvoiceApFinalBillHasWriteenoffValidator.validate");
		//获取选中的id
		ArrayList<Object> selectedIdSet = new ArrayList<>(8);
		OperateOption option = this.getOption();
		if (option != null) {
			String selectedRowCollection = option.getVariableValue("bos_listselectedrowcollection", "");
			if (StringUtils.isNotBlank(selectedRowCollection)) {
				ListSelectedRowCollection rows = SerializationUtils.fromJsonString(selectedRowCollection, ListSelectedRowCollection.class);
				for (ListSelectedRow row : rows) {
					// Entry primary keys are collected: each row of the query below counts as
					// selected or not by its entryentity1.id.
					Object epkv = row.getEntryPrimaryKeyValue();
					selectedIdSet.add(epkv);
				}
			}
		}

		ExtendedDataEntity[] dataEntities = this.dataEntities;
		//来源单据为扣款单的不能取消作废
		Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
		List<Object> billIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			billIds.add(dataEntity.getDataEntity().getPkValue());
		}
		QFilter qFilter = new QFilter("id", "in", billIds);
		DynamicObjectCollection allInvoices = QueryServiceHelper.query("pur_invoice",
				"id,entryentity1.id entryId,entryentity1.entrypaybillno entrypaybillno, entryentity1.entrypaytype entrypaytype,"
				+ "entryentity1.srcbilltype1 srcbilltype1,entryentity1.entrystatus1 entrystatus1", new QFilter[]{qFilter});
		// Each bill is checked on its own rows, so a message goes to the bill it concerns.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 获取应付单号
			List<String> paybillnos = new ArrayList<>(8);
			// The pay bill numbers of selected rows whose payment type is not "1": each row's own
			// type decides which kind of bill its number is checked against.
			List<String> reimbursebillnos = new ArrayList<>(8);
			Boolean existDeductBill = false;
			// Stays true unless an unselected row that has a pay bill number is not in status E. It
			// is therefore also true when no such unselected row exists.
			Boolean canCancelDeductEntry = true;
			for (DynamicObject invoiceEntry : allInvoices) {
				if (invoiceEntry.getLong("id") != dataEntity.getDataEntity().getLong("id")) {
					continue;
				}
				Long entryId = invoiceEntry.getLong("entryId");

				String entrypaybillno = invoiceEntry.getString("entrypaybillno");
				if(selectedIdSet.contains(entryId)) {
					String srcbilltype=invoiceEntry.getString("srcbilltype1");
					if(deductBills.contains(srcbilltype)) {
						existDeductBill=true;
					}
				}
				if(StringUtils.isNotEmpty(entrypaybillno)){
					if(selectedIdSet.contains(entryId)){
						String entrypaytype = invoiceEntry.getString("entrypaytype");
						("1".equals(entrypaytype) ? paybillnos : reimbursebillnos).add(entrypaybillno);
					}
					// Only unselected rows that already carry a pay bill number can block the deduct
					// rule below.
					if(!selectedIdSet.contains(entryId)){
						String entrystatus = invoiceEntry.getString("entrystatus1");
						//未选中的行中存在状态不为E的
						if(!"E".equals(entrystatus)){
							canCancelDeductEntry=false;
						}
					}
				}

			}
			// Nothing is queried when no selected row has a pay bill number.
			if(!CollectionUtils.isEmpty(paybillnos)){
				// 校验是否关联了未冲销的应付单
				QFilter qf = new QFilter("billno", "in", paybillnos);
				qf.and("hadwrittenoff", "=", false);
				boolean exists = QueryServiceHelper.exists("ap_finapbill", new QFilter[] { qf });
				if (exists) {
					String errorMsg = ResManager.loadKDString("已关联财务应付单（未冲销），不允许作废。", "ScpInvoiceApFinalBillHasWriteenoffValidator_0", "scm-pur-opplugin", new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
			if(!CollectionUtils.isEmpty(reimbursebillnos)){
				// For any type other than "1", the numbers are checked against public
				// reimbursement bills instead. Those in status D or H do not block.
				QFilter qf = new QFilter("billno", "in", reimbursebillnos);
				qf.and("billstatus", "not in", new String[]{"D","H"});
				boolean exists = QueryServiceHelper.exists("er_publicreimbursebill", new QFilter[] { qf });
				if (exists) {
					String errorMsg = ResManager.loadKDString("已关联对公报销单（未冲销），不允许作废。", "ScpInvoiceApFinalBillHasWriteenoffValidator_1", "scm-pur-opplugin", new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
			// Applies on cancelbizdeduct or when a selected row's source is a deduct bill. It fires
			// when canCancelDeductEntry is false, that is when an unselected row with a pay bill
			// number is not in status E.
			if(("cancelbizdeduct".equals(operateKey) || existDeductBill) && !canCancelDeductEntry){
				//解绑扣款操作或关联扣款单，且未选中的已关联应付行存在状态不为E的时不允许作废
				String errorMsg = ResManager.loadKDString("已关联财务应付单的入库/收货明细未作废，不允许作废索赔明细。", "ScpInvoiceApFinalBillHasWriteenoffValidator_2", "scm-pur-opplugin", new Object[0]);
				this.addErrorMessage(dataEntity, errorMsg);
			}
		}
	}
}
