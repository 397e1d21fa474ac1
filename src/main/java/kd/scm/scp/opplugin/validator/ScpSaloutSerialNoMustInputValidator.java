/*
 * Rejects sales-outbound rows whose inventory material has serial tracking on when serial numbers
 * are missing, the base quantity is fractional, or the number of recorded serial numbers differs
 * from the base quantity. It runs only when the serial-number system parameter and the API config
 * check both pass. For each bill it first collects the ids of rows with enableserial set. It then
 * sends one query against sbs_billsnrelation for those ids and counts the returned records per
 * row. A second walk over the rows compares those counts, with each problem reported through
 * addMessage on the bill.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.PurSysParamUtils;

/**
 * 必录序列号校验：已启用物料序列号管理，则需要录入序列号
 *
 */
public class ScpSaloutSerialNoMustInputValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the bill's business type and the row's inventory material and base quantity to the
        // loaded fields, since validate reads all three.
        Set<String> propertys = super.preparePropertys();
        propertys.add("businesstype");
        propertys.add("materialentry.materialinventory");
        propertys.add("materialentry.basicqty");
        return propertys;
    }

    @Override
    public void validate() {
        // 1.检查有没有启用序列号管理
        boolean enableSerialSysParam = PurSysParamUtils.enableSerialNumber();
        // Both switches must be on; if either is off, no bill is checked at all.
        if (!enableSerialSysParam || !ApiConfigUtil.hasCQScmConfig()) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject businesstype = dataEntity.getDynamicObject("businesstype");
            // Bills without a business type are skipped entirely, whatever their rows hold.
            if (businesstype == null) {
                continue;
            }
            DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            // Built per bill, so the query below covers only this bill's rows.
            Set<Long> serialEntryIds = new HashSet<>(16);
            for (DynamicObject entry : materialentry) {
                DynamicObject materialinventory = entry.getDynamicObject("materialinventory");
                if (materialinventory == null) {
                    continue;
                }
                boolean enableserial = materialinventory.getBoolean("enableserial");
                if (enableserial) {
                    serialEntryIds.add(entry.getLong("id"));
                }
            }

            // With no serial-tracked row there is nothing to check, and no query is sent for this
            // bill.
            if (serialEntryIds.isEmpty()) {
                continue;
            }
            // 查询已录入的序列号
            QFilter filter = new QFilter("entryid", "in", serialEntryIds)
                    .and("billtype", "=", "scp_saloutstock")
                    .and("entrykey", "=", "materialentry");
            // Each returned record counts once toward its entryid; the alias snnumber names the
            // serial-number column of the relation's child entry.
            DynamicObjectCollection snRelations =
                    QueryServiceHelper.query("sbs_billsnrelation", "entryid,entryentity.snnumber snnumber", filter.toArray());
            Map<Long, Integer> entrySnCountMap = new HashMap<>(16);
            for (DynamicObject snRelation : snRelations) {
                long entryid = snRelation.getLong("entryid");
                // merge stores 1 for a row's first record and adds 1 for each further one, so
                // three records for row 501 give 501 -> 3.
                entrySnCountMap.merge(entryid, 1, Integer::sum);
            }

            // 校验
            for (DynamicObject entry : materialentry) {
                long entryId = entry.getLong("id");
                // Only rows found serial-tracked in the first pass are checked.
                if (!serialEntryIds.contains(entryId)) {
                    continue;
                }
                DynamicObject materialinventory = entry.getDynamicObject("materialinventory");
                if (materialinventory == null) {
                    continue;
                }
                String materialNumber = materialinventory.getString("masterid.number");
                int seq = entry.getInt("seq");
                // A row absent from the count map has no serial records, which gets the message
                // asking for serial numbers.
                if (!entrySnCountMap.containsKey(entryId)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("单据{0}：第{1}行物料编码{2}开启了序列号管理，请录入序列号。",
                            "ScpSaloutSerialNoMustInputValidator_0", "scm-scp-opplugin",
                            dataEntity.getString("billno"), seq, materialNumber));
                } else {
                    BigDecimal basicqty = entry.getBigDecimal("basicqty");
                    // stripTrailingZeros turns 5.000 into scale 0, which is accepted, while 5.500
                    // becomes 5.5 with scale 1 and is reported as fractional; such a row then
                    // skips the count check.
                    if (basicqty.stripTrailingZeros().scale() > 0) {
                        this.addMessage(extendedDataEntity,
                                ResManager.loadKDString("单据{0}：第{1}行物料编码{2}开启了序列号管理，基本数量不能为小数。",
                                        "ScpSaloutSerialNoMustInputValidator_1",
                                        "scm-scp-opplugin", dataEntity.getString("billno"), seq, materialNumber));
                        continue;
                    }

                    // With basicqty 4 and three records, 3 differs from 4 and a count mismatch is
                    // reported; intValue drops no fraction here because the scale check above
                    // already passed.
                    int snCount = entrySnCountMap.get(entryId);
                    if (snCount != basicqty.intValue()) {
                        this.addMessage(extendedDataEntity,
                                ResManager.loadKDString("单据{0}：第{1}行物料编码{2}序列号数量与基本数量不一致。",
                                        "ScpSaloutSerialNoMustInputValidator_2",
                                        "scm-scp-opplugin", dataEntity.getString("billno"),
                                        seq, materialNumber));
                    }
                }
            }
        }
    }
}
