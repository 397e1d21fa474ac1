/*
 * Blocks the unconfirm of order bills that already have downstream documents. validate collects
 * the poentryid of every material row across all bills, then runs checkDownstream twice, once per
 * target bill type code ("1" and "2"), each time with an entity whose display name goes into the
 * message. checkDownstream groups the bill numbers of matching downstream rows by their srcbillid.
 * It then adds one error to each bill whose id is a key, listing those numbers.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpOrderUnConfirmValidator extends AbstractValidator
{
	public void validate()
	{
		// The capacity is only a first guess from the bill count; the set drops entry ids that
		// repeat across rows or bills.
		HashSet<String> poEntryPkIds = new HashSet<String>(getDataEntities().length);
		for (ExtendedDataEntity extendedDataEntity : getDataEntities())
		{
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection materialCol = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialCol)
			{
				String poEntryId = row.getString("poentryid");
				// Rows with an empty poentryid are left out of the filter.
				if (!(poEntryId.isEmpty()))
				{
					poEntryPkIds.add(poEntryId);
				}
			}
		}
		checkDownstream(poEntryPkIds, "1", "scp_saloutstock");
		checkDownstream(poEntryPkIds, "2", "scp_accept_apply");
	}
	
	private void checkDownstream(HashSet<String> poEntryPkIds, String tarbilltype, String billName) {
		// Matches downstream rows whose material entry points to any collected order entry and
		// whose tarbilltype equals the given code.
		QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryPkIds);
		qFilter.and("tarbilltype", "=", tarbilltype);
		
		// Maps srcbillid to the set of bill numbers, so each number is listed once per source id
		// even when several of its entries match.
		HashMap<String, HashSet<String>> poOfSalOut = new HashMap<>(poEntryPkIds.size());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
			RequestContext.get().getTraceId(),
			"scp_saloutstock",
			"billno,materialentry.srcbillid srcbillid",
			new QFilter[] { qFilter }, "id"
		);)
		{
			while (dataSet.hasNext())
			{
				Row row = dataSet.next();
				String billNo = row.getString("billno");
				String srcbillid = row.getString("srcbillid");
				// Rows with an empty srcbillid fail both branches and are skipped. Example: rows
				// (SO1, 100), (SO2, 100), (SO1, 100) give {100=[SO1, SO2]}.
				if (!(srcbillid.isEmpty())
					&& poOfSalOut.containsKey(srcbillid))
				{
					poOfSalOut.get(srcbillid).add(billNo);
					continue;
				}
				if (!(srcbillid.isEmpty()) && !poOfSalOut.containsKey(srcbillid))
				{
					HashSet<String> salOutNos = new HashSet<>();
					salOutNos.add(billNo);
					poOfSalOut.put(srcbillid, salOutNos);
				}
			}
		}
		if (!poOfSalOut.isEmpty())
		{
			MainEntityType saloutstock = EntityMetadataCache.getDataEntityType(billName);
			LocaleString displayNameLocale = saloutstock.getDisplayName();
			String displayName = displayNameLocale.getLocaleValue();
			for (ExtendedDataEntity extendedDataEntity : getDataEntities())
			{
				DynamicObject bill = extendedDataEntity.getDataEntity();
				String id = bill.getString("id");
				// The keys are srcbillid values, so a match needs srcbillid to hold this bill's
				// own id.
				if (poOfSalOut.containsKey(id))
				{
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append(ResManager.loadKDString("存在下游单据“{0}”,不能反确认。", "ScpOrderUnConfirmValidator_0", "scm-scp-opplugin", new Object[] { displayName }))
						.append(saloutstock.getDisplayName().getLocaleValue());
					Iterator<String> salOutBillNos = poOfSalOut.get(id).iterator();
					while (salOutBillNos.hasNext())
					{
						// Each number is followed by '、', for example "SO1、SO2、".
						errorMessage.append(salOutBillNos.next()).append('、');
					}
					// drop the trailing separator
					addErrorMessage(
						extendedDataEntity, 
						errorMessage.subSequence(0, errorMessage.length() - 1).toString()
					);
				}
			}
		}
	}
}
