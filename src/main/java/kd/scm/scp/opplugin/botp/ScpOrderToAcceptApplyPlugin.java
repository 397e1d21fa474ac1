/*
 * Shapes acceptance-apply bills produced from purchase orders during a push conversion. Row
 * selection admits order entries marked ispresent, or whose tax amount (or amountup, when
 * iscontrolamountup is set) still exceeds relateapaccepttaxamount. After conversion, each entry's
 * tax amount is cut to the unaccepted part of its order line and the totals are recomputed. Org
 * and contacter defaults are then filled. The operation's variables either split each entry into
 * several rows ("splitrow") or overwrite entry fields in place ("splitbill"). Each bill's delivery
 * date follows the promise date of the last entry handled.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

public class ScpOrderToAcceptApplyPlugin extends AbstractConvertPlugIn {

	private static Log logger = LogFactory.getLog(ScpOrderToAcceptApplyPlugin.class);
	/**
	 * Created once per plugin instance in the constructor; setDefualtTaxAmount uses it to rerun
	 * the tax amount change on each entry and then rebuild the entry sums.
	 */
	private ICalDynamic iCalDynamic;

	public ScpOrderToAcceptApplyPlugin() {
		super();
		iCalDynamic = new CalDynamicFactory().createCal();
	}

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		//设置默认提示，和错误提示信息
		e.setCustFilterDesc(ResManager.loadKDString("单据已全部申请验收。", "ScpOrderToAcceptApplyPlugin_0", "scm-scp-opplugin"));
		// The same three conditions are given twice, as this expression string and as the QFilter
		// added below, so a change to one must be mirrored in the other.
		String expression = " ( materialentry.ispresent=true or ( materialentry.iscontrolamountup=true and materialentry.amountup > ( "
				+ "materialentry.relateapaccepttaxamount ) ) or ( materialentry.iscontrolamountup=false and "
				+ "materialentry.taxamount > ( materialentry.relateapaccepttaxamount) ) ) ";
		e.setCustFilterExpression(expression);
		QFilter qFilter1 = QFilter
				.of("materialentry.iscontrolamountup=true and materialentry.amountup > ( materialentry.relateapaccepttaxamount)")
				.or(QFilter
						.of("materialentry.iscontrolamountup=false and materialentry.taxamount > ( materialentry.relateapaccepttaxamount)"))
				.or(QFilter.of("materialentry.ispresent=true"));
		e.getCustQFilters().add(qFilter1);
	}


	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// The option must be an OperateOptionPrivate for this cast; its variables carry
		// splitstrategy and the per-entry values that setRowPro reads.
		OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
		Map<String, String> paramMap = operation.getVariables();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_accept_apply");
		// Amounts are trimmed and recomputed before any splitting, so in "splitrow" mode every
		// cloned row inherits the already trimmed tax amount of its source entry.
		setDefualtTaxAmount(entitys);
		String splitStrategy = paramMap.get("splitstrategy");
		// Looked up once for all bills; it is 0L when the current user has no bizperson record
		// with status C.
		Object currentContacter = this.getCurrentContacter();
		for (ExtendedDataEntity extendedDataEntity : entitys) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			this.setDefaultValue(bill, currentContacter);
			Long settleOrg = bill.getLong("settleorg_id");
			// Overwritten by every processed row, so after the loop it holds the promise date of
			// the last row only; a null there leaves delidate unchanged.
			Date unionpromisedate = null;
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
			DynamicObjectType rowDynamicObjectType = rows.getDynamicObjectType();
			// Collects the clones in "splitrow" mode; seq restarts at 1 for each bill and runs
			// across all its source entries, e.g. two entries split into 2 and 3 rows get seq 1 to
			// 5.
			DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
			long seq = 1;
			for (DynamicObject row : rows) {
				if (null != settleOrg) {
					row.set("entrysettleorg", settleOrg);
				}
				String srcentryid = row.getString("srcentryid");
				if ("splitrow".equalsIgnoreCase(splitStrategy)) {
					// The variable keyed by the bare source entry id holds a JSON array of maps,
					// and each map becomes one new row.
					String entryParamStr = paramMap.get(srcentryid);
					List<Map<String, String>> entryParamList = SerializationUtils.fromJsonString(entryParamStr, List.class);
					for (Map<String, String> rowData : entryParamList) {
						// The clone is given the source row's parent bill before its fields are
						// overwritten from rowData.
						DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(row, false, true);
						splitEntry.setParent(row.getParent());
						this.setRowPro(rowData, rowDynamicObjectType, splitEntry);
						unionpromisedate = splitEntry.getDate("promisedate");
						splitEntry.set("seq", seq);
						splitBillEntrys.add(splitEntry);
						seq++;
					}
				} else if ("splitbill".equalsIgnoreCase(splitStrategy)) {
					// In "splitbill" mode the whole variable map is read, using keys suffixed with
					// this row's srcentryid, and the row itself is changed.
					this.setRowPro(paramMap, rowDynamicObjectType, row);
					unionpromisedate = row.getDate("promisedate");
				}
			}
			// If no clones were produced the original entries are kept; otherwise the clones
			// replace all original entries of the bill.
			if ("splitrow".equalsIgnoreCase(splitStrategy) && !splitBillEntrys.isEmpty()) {
				bill.set("materialentry", splitBillEntrys);
			}
			if (unionpromisedate != null) {
				bill.set("delidate", unionpromisedate);
			}
		}
	}

	/**
	 * Keys entries by poentryid across all bills, so with a duplicate poentryid only the last
	 * entry seen is updated. It then reads the matching purchase order entries and sets each tax
	 * amount to the smallest of taxamount, taxamount minus relateapaccepttaxamount and taxamount
	 * minus sumapaccepttaxamount, never below zero.
	 */
	private void setDefualtTaxAmount(ExtendedDataEntity[] entitys) {
		Map<String, DynamicObject> poentryMap = new HashMap<>(16);
		for (ExtendedDataEntity extendedDataEntity : entitys) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : dynamicObjects) {
				String poentryid = entry.getString("poentryid");
				if (StringUtils.isNotEmpty(poentryid)) {
					poentryMap.put(poentryid, entry);
				}
			}
		}
		// Without any poentryid there is nothing to query, and the recalculation below is skipped
		// as well.
		if (poentryMap.isEmpty()) {
			return;
		}
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("id,materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.id entryid")
			.append(",materialentry.taxamount taxamount,materialentry.sumapaccepttaxamount sumapaccepttaxamount,")
			.append("materialentry.relateapaccepttaxamount relateapaccepttaxamount,materialentry.amountup amountup")
			.append(",materialentry.iscontrolamountup");
		DynamicObjectCollection poDyns = QueryServiceHelper.query("pur_order",selectSb.toString(),
				new QFilter[]{new QFilter("materialentry.poentryid","in",poentryMap.keySet())});
		for (DynamicObject dyn : poDyns) {
			String poentryid = dyn.getString("poentryid");
			if (StringUtils.isNotEmpty(poentryid) && poentryMap.containsKey(poentryid)) {
				BigDecimal taxamount = dyn.getBigDecimal("taxamount");
				BigDecimal sumapaccepttaxamount = dyn.getBigDecimal("sumapaccepttaxamount");
				BigDecimal relateapaccepttaxamount = dyn.getBigDecimal("relateapaccepttaxamount");
				// Example: taxamount 100, relateapaccepttaxamount 30 and sumapaccepttaxamount 50
				// give 70 and 50, so the entry gets 50; with a sum of 120 the result would be -20
				// and is floored to 0.
				BigDecimal newAmount = taxamount.subtract(relateapaccepttaxamount);
				BigDecimal acceptAmount = taxamount.subtract(sumapaccepttaxamount);
				// This cap only binds when relateapaccepttaxamount is negative.
				if (newAmount.compareTo(taxamount) > 0) {
					newAmount = taxamount;
				}
				if (newAmount.compareTo(acceptAmount) > 0) {
					newAmount = acceptAmount;
				}
				if (newAmount.compareTo(BigDecimal.ZERO) < 0 ) {
					newAmount = BigDecimal.ZERO;
				}
				poentryMap.get(poentryid).set("taxamount",newAmount);
			}
		}
		// Every entry is recalculated, including those whose tax amount was not changed, and the
		// bill sums are rebuilt after all of its rows.
		for (ExtendedDataEntity extendedDataEntity : entitys) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			DynamicObjectCollection dynentrys = dynamicObject
					.getDynamicObjectCollection("materialentry");
			if (dynentrys != null && !dynentrys.isEmpty()) {
				for (int i = 0; i < dynentrys.size(); i++) {
					this.iCalDynamic.proChanged(dynamicObject,"materialentry","taxamount",i);
				}
				this.iCalDynamic.calSum(dynamicObject, "materialentry");
			}
		}
	}

	/**
	 * Fills org from the request context and contacter_id with the looked-up id only when the bill
	 * lacks them; a 0L contacter is written as well.
	 */
	private void setDefaultValue(final DynamicObject dynamicObject, final Object currentContacter) {
		if (dynamicObject.get("org") == null) {
			dynamicObject.set("org", RequestContext.get().getOrgId());
		}
		if (dynamicObject.get("contacter") == null) {
			dynamicObject.set("contacter_id", currentContacter);
		}
	}

	/**
	 * Takes the first row the query returns, so with several matching records the pick depends on
	 * the query order.
	 */
	private Object getCurrentContacter() {
		QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId())
				.and(new QFilter("status", "=", "C"));
		DynamicObjectCollection operators = QueryServiceHelper.query("scp_bizperson", "id,masterid,name,number",
				new QFilter[] { qFilter });
		if (!CollectionUtils.isEmpty(operators)) {
			DynamicObject supplyerContacter = operators.get(0);
			return supplyerContacter.getLong("id");
		}
		return 0L;
	}

	/**
	 * Values are found under "<field>_<srcentryid>", e.g. "qty_1001" for a row whose srcentryid is
	 * 1001; a missing key leaves that field unchanged.
	 */
	private void setRowPro(final Map<String, String> paramMap, final DynamicObjectType dynamicObjectType,
			final DynamicObject row) {
		String srcentryid = row.getString("srcentryid");
		DynamicProperty qtyPro = dynamicObjectType.getProperty("qty");
		DynamicProperty basicqtyPro = dynamicObjectType.getProperty("basicqty");
		DynamicProperty entrydelidatePro = dynamicObjectType.getProperty("entrydelidate");
		DynamicProperty promisedatePro = dynamicObjectType.getProperty("promisedate");
		DynamicProperty warehousePro = dynamicObjectType.getProperty("warehouse_id");
		DynamicProperty deliaddrPro = dynamicObjectType.getProperty("deliaddr");
		DynamicProperty dsbillidPro = dynamicObjectType.getProperty("dsbillid");
		DynamicProperty dsentryidPro = dynamicObjectType.getProperty("dsentryid");
		DynamicProperty dsbillnoPro = dynamicObjectType.getProperty("dsbillno");
		String dsBillId = paramMap.get("billid" + "_" + srcentryid);
		if (dsBillId != null && !dsBillId.isEmpty()) {
			dsbillidPro.setValue(row, dsBillId);
		}
		String dsBillNo = paramMap.get("billno" + "_" + srcentryid);
		if (dsBillNo != null && !dsBillNo.isEmpty()) {
			dsbillnoPro.setValue(row, dsBillNo);
		}
		String dsEntryId = paramMap.get("entryid" + "_" + srcentryid);
		if (dsEntryId != null && !dsEntryId.isEmpty()) {
			dsentryidPro.setValue(row, dsEntryId);
		}
		// Unlike the text fields, qty and basicqty are applied whenever the key exists, so the
		// value must be a decimal string for the BigDecimal constructor.
		String promiseQty = paramMap.get("qty" + "_" + srcentryid);
		if (promiseQty != null) {
			qtyPro.setValue(row, new BigDecimal(promiseQty));
		}
		String promiseBasicQty = paramMap.get("basicqty" + "_" + srcentryid);
		if (promiseBasicQty != null) {
			basicqtyPro.setValue(row, new BigDecimal(promiseBasicQty));
		}
		String promisedateString = paramMap.get("promisedate" + "_" + srcentryid);
		if (promisedateString != null && !promisedateString.trim().isEmpty()) {
			// Both date values must follow the pattern yyyy-MM-dd HH:mm:ss.
			Date promisedate = DateUtil.string2date(promisedateString, "yyyy-MM-dd HH:mm:ss");
			promisedatePro.setValue(row, promisedate);
		}
		String deliverydate = paramMap.get("deliverydate" + "_" + srcentryid);
		if (deliverydate != null && !deliverydate.trim().isEmpty()) {
			Date deliverydateD = DateUtil.string2date(deliverydate, "yyyy-MM-dd HH:mm:ss");
			entrydelidatePro.setValue(row, deliverydateD);
		}
		String warehouse = paramMap.get("warehouse" + "_" + srcentryid);
		if (warehouse != null && !warehouse.isEmpty()) {
			// The warehouse value must be a numeric id string, since it is parsed with
			// Long.valueOf.
			warehousePro.setValue(row, Long.valueOf(warehouse));
		}
		String deliaddr = paramMap.get("deliaddr" + "_" + srcentryid);
		if (deliaddr != null && !deliaddr.isEmpty()) {
			deliaddrPro.setValue(row, deliaddr);
		}
	}
}
