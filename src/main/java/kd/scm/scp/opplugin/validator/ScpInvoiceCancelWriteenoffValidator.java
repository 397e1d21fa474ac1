/*
 * Blocks voiding of pur_invoice bills whose entry rows carry a pay bill number that still points
 * to an open document. It gathers every entryentity1 id from the bills in hand and queries
 * pur_invoice by those ids. For each bill, it splits the rows that have a number by payment type.
 * Type "1" numbers are looked up in ap_finapbill for a bill not yet written off, and the others in
 * er_publicreimbursebill for a status outside D and H. A hit in either lookup adds an error to
 * that bill.
 */
package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpInvoiceCancelWriteenoffValidator extends AbstractValidator {
	private static Log log = LogFactory.getLog(ScpInvoiceCancelWriteenoffValidator.class);

	public void validate() {
		log.info("@@@kd.scm.pur.opplugin.validator.PurInvoiceCancelWriteenoffValidator.validate");
		// Holds the id of every entryentity1 row of every bill in hand, so each row the query
		// below returns passes the contains check.
		ArrayList<Object> selectedIdSet = new ArrayList<>(8);
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity1");
			for (DynamicObject row : rows) {
				Long entryId = row.getLong("id");
				selectedIdSet.add(entryId);
			}
		}
		// The filter is on entry ids, so each result row is one entry, with its owning bill id in
		// "id"; a bill with no entries yields no rows.
		QFilter qFilter = new QFilter("entryentity1.id", "in", selectedIdSet);
		DynamicObjectCollection allInvoices = QueryServiceHelper.query("pur_invoice",
				"id,entryentity1.id entryId,entryentity1.entrypaybillno entrypaybillno, entryentity1.entrypaytype entrypaytype", new QFilter[]{qFilter});
		// Each bill is checked on its own rows, so a message goes to the bill that holds the link.
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			List<String> paybillnos = new ArrayList<>(8);
			// The pay bill numbers of rows whose payment type is not "1": each row's own type
			// decides which kind of bill its number is checked against.
			List<String> reimbursebillnos = new ArrayList<>(8);
			for (DynamicObject invoiceEntry : allInvoices) {
				Long entryId = invoiceEntry.getLong("entryId");
				String entrypaybillno = invoiceEntry.getString("entrypaybillno");
				// A row with an empty pay bill number is skipped, so a bill whose rows are all
				// unlinked gets no lookup and no message.
				if (StringUtils.isNotEmpty(entrypaybillno) && selectedIdSet.contains(entryId)
						&& invoiceEntry.getLong("id") == extendedDataEntity.getDataEntity().getLong("id")) {
					String entrypaytype = invoiceEntry.getString("entrypaytype");
					("1".equals(entrypaytype) ? paybillnos : reimbursebillnos).add(entrypaybillno);
				}
			}
			// The lookup runs only when at least one number was gathered.
			if(!CollectionUtils.isEmpty(paybillnos)){
				// 校验是否关联了未冲销的应付单
				QFilter qf = new QFilter("billno", "in", paybillnos);
				qf.and("hadwrittenoff", "=", false);
				boolean exists = QueryServiceHelper.exists("ap_finapbill", new QFilter[] { qf });
				if (exists) {
					// Uses the resource key of ScpInvoiceApFinalBillHasWriteenoffValidator, so
					// both validators show the same text.
					String errorMsg = ResManager.loadKDString("已关联财务应付单（未冲销），不允许作废。", "ScpInvoiceApFinalBillHasWriteenoffValidator_0", "scm-pur-opplugin", new Object[0]);
					this.addErrorMessage(extendedDataEntity, errorMsg);
				}
			}
			if(!CollectionUtils.isEmpty(reimbursebillnos)){
				QFilter qf = new QFilter("billno", "in", reimbursebillnos);
				// A reimbursement bill in status D or H does not block the void; any other status
				// does.
				qf.and("billstatus", "not in", new String[]{"D","H"});
				boolean exists = QueryServiceHelper.exists("er_publicreimbursebill", new QFilter[] { qf });
				if (exists) {
					String errorMsg = ResManager.loadKDString("已关联对公报销单（未冲销），不允许作废。", "ScpInvoiceApFinalBillHasWriteenoffValidator_1", "scm-pur-opplugin", new Object[0]);
					this.addErrorMessage(extendedDataEntity, errorMsg);
				}
			}
		}
	}
}
