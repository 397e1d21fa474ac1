/*
 * Requires a supplier lot number on rows whose material has lot management enabled in the bill's
 * organization. Only bills with receipttype 0, srctype 1 and a set org are considered. A first
 * pass gathers the materials of those bills per org id. One MaterialUtil lookup per org then
 * fetches inventory info for them. A second pass reports each row whose inventory record has
 * enablelot set and whose suplot is empty, and the whole run is wrapped in a trace span named for
 * the validator.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scm.common.util.MaterialUtil;

/**
 * 物料开启批号管理，则需要录入供应商批号
 **/
public class SupLotValidator extends AbstractValidator {

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("SupLotValidator", "validate")) {
			// 组织库存组织对应的物料集合
			Map<Long, Set<Long>> orgMaterialSet = new HashMap<>(8);
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject billEntity = entity.getDataEntity();
				String receipttype = billEntity.getString("receipttype");
				// Only bills with receipttype "0" and srctype "1" contribute materials to the
				// inventory lookup, and only their rows are checked below.
				if ("0".equals(receipttype)) {
					String srctype = billEntity.getString("srctype");
					if ("1".equals(srctype)) {
						DynamicObject org = billEntity.getDynamicObject("org");
						if (org != null) {
							// The org primary key is parsed from its string form into a long used
							// as the map key.
							long orgid = Long.parseLong(billEntity.getDynamicObject("org").getPkValue().toString());
							DynamicObjectCollection col = billEntity.getDynamicObjectCollection("materialentry");
							Set<Long> materialSet = new HashSet<>(col.size());
							for (DynamicObject entry : col) {
								DynamicObject material = entry.getDynamicObject("material");
								if (material == null) {
									continue;
								}
								materialSet.add(Long.parseLong(material.getPkValue().toString()));
							}
							// Materials from several bills of the same org are merged into one
							// set, so each org is queried only once.
							Set<Long> set = orgMaterialSet.get(orgid);
							if (set == null) {
								set = new HashSet<>(8);
								set.addAll(materialSet);
							} else {
								set.addAll(materialSet);
							}
							orgMaterialSet.put(orgid, set);
						}
					}
				}
			}

			// 按库存组织获取物料库存信息
			Map<Long, Map<Object, DynamicObject>> materialMap = new HashMap<>(8);
			for (Map.Entry<Long, Set<Long>> entry : orgMaterialSet.entrySet()) {
				long orgid = entry.getKey();
				Set<Long> materialSet = entry.getValue();
				// Requests only the fields read below; the result is looked up by the material's
				// primary key value.
				Map<Object, DynamicObject> map = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid,
						"materialid,id,enablelot,enableshelflifemgr");
				// Results are kept per org, so each bill's rows are checked against its own org's
				// record of the material.
				materialMap.put(orgid, map);
			}

			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject billEntity = entity.getDataEntity();
				DynamicObject org = billEntity.getDynamicObject("org");
				// Repeats the first pass's filter, so every bill that reaches the lookup below has
				// an entry in materialMap.
				if (!"0".equals(billEntity.getString("receipttype")) || !"1".equals(billEntity.getString("srctype")) || org == null) {
					continue;
				}
				Map<Object, DynamicObject> orgMaterialMap = materialMap.get(Long.parseLong(org.getPkValue().toString()));
				DynamicObjectCollection col = billEntity.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : col) {
					DynamicObject material = row.getDynamicObject("material");
					if (material == null) {
						continue;
					}
					String suplot = row.getString("suplot");
					// A material with no inventory record in this org gives null and is not
					// checked.
					DynamicObject materialInvInfo = orgMaterialMap.get(material.getPkValue());
					//启用批号管理
					if (materialInvInfo != null && materialInvInfo.getBoolean("enablelot")) {
						// An empty supplier lot on a lot-managed row yields an error-level message
						// carrying the row's seq.
						if (StringUtils.isEmpty(suplot)) {
							// 第{0}行：物料启用批号管理，请录入“供应商批号”。
							String msg = ResManager.loadKDString("第{0}行：物料启用批号管理，请录入“供应商批号”。", "SupLotValidator_0",
									"scm-scp-opplugin", row.getInt("seq"));
							addMessage(entity, msg, ErrorLevel.Error);
						}
					}
				}
			}
		}
	}
}
