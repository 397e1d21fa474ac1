/*
 * Reports serial numbers that repeat for the same material across the rows of all bills in the
 * batch, and serial numbers that already exist in the serial master file for that material. It
 * runs only when the serial-number system parameter is on. A first pass maps each serial-tracked
 * row id to its material, and one query then loads the serial relation records for those rows,
 * grouped by row id. A second pass builds per-row and per-material serial sets and reports a
 * duplicate when a material's set already holds the number. A query against bd_snmainfile by
 * material and number then feeds the existence check in a third pass.
 */
package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SerialNumberHelper;

/**
 * 序列号重复及已存在校验
 *
 */
public class ScpSaloutSerialNumberValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Loads the row's inventory material, read for the serial flag, and the material, whose id
        // and name are used in the checks and messages.
        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.materialinventory");
        propertys.add("materialentry.material");
        return propertys;
    }

    @Override
    public void validate() {
        // 1.检查有没有启用序列号管理
        boolean enableSerialNumber = PurSysParamUtils.enableSerialNumber();
        if (!enableSerialNumber) {
            return;
        }

        // Row id to the row's material, filled only for serial-tracked rows; later passes use it
        // to find a row's material.
        Map<Long, DynamicObject> entryid2materialDynMap = new HashMap<>(16);
        // Material id to every serial number seen so far for it across all bills in the batch,
        // used to detect repeats.
        Map<Long, Set<String>> materialId2SnNumberMap = new HashMap<>(16);
        // Row id to that row's distinct serial numbers, read by the existence check.
        Map<Long, Set<String>> entryId2SnNumberMap = new HashMap<>(16);
        // Material id to the serial numbers already present in bd_snmainfile.
        Map<Long, Set<String>> materialId2ExsitedSnNumberMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> entryid2SnRelationMap = new HashMap<>(16);
        // Every serial number in the batch, used as the number filter of the master-file query.
        Set<String> allSnNumbers = new HashSet<>(16);

        ExtendedDataEntity[] extendedDataEntitys = this.getDataEntities();

        // 已开启序列号的行id
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntitys) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                DynamicObject materialInventory = entry.getDynamicObject("materialinventory");
                // Rows whose inventory material lacks serial tracking, as judged by
                // SerialNumberHelper, are left out of the later checks.
                if (!SerialNumberHelper.isEnableSerial(materialInventory)) {
                    continue;
                }
                long entryId = entry.getLong("id");
                entryid2materialDynMap.put(entryId, entry.getDynamicObject("material"));
            }
        }

        // 查询已录入的序列号
        QFilter filter = new QFilter("entryid", "in", entryid2materialDynMap.keySet())
                .and("billtype", "=", "scp_saloutstock")
                .and("entrykey", "=", "materialentry");
        DynamicObjectCollection sbsBillsnrelations = QueryServiceHelper.query("sbs_billsnrelation",
                "id,billid,entryid,entrykey,billtype,entryentity.snnumber snnumber,entryentity.remark remark",
                filter.toArray());
        for (DynamicObject sbsBillsnrelation : sbsBillsnrelations) {
            // Groups relation records by row id, so each row's serials are read with one lookup.
            entryid2SnRelationMap.computeIfAbsent(sbsBillsnrelation.getLong("entryid"), (i) -> new ArrayList<DynamicObject>())
                    .add(sbsBillsnrelation);
        }

        // 校验序列号是否重复
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntitys) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                // 校验序列号重复
                long entryid = entry.getLong("id");
                // Rows with no relation record have no entered serials and are passed over.
                if (!entryid2SnRelationMap.containsKey(entryid)) {
                    continue;
                }

                List<DynamicObject> snRelations = entryid2SnRelationMap.get(entryid);
                DynamicObject materialDyn = entryid2materialDynMap.get(entryid);
                for (DynamicObject snRelation : snRelations) {
                    Long materialId = materialDyn.getLong("id");
                    String snNumber = snRelation.getString("snnumber");
                    allSnNumbers.add(snNumber);
                    entryId2SnNumberMap.computeIfAbsent(entryid, (i) -> new HashSet<>(16)).add(snNumber);

                    Set<String> snNumbers = materialId2SnNumberMap.computeIfAbsent(materialId, (i) -> new HashSet<>(16));
                    // Set.add returns false when the number is already present, so a serial
                    // entered twice for material 10, in one row or in rows of two different bills,
                    // yields one duplicate message on the bill holding the second occurrence.
                    boolean isnotRepeat = snNumbers.add(snNumber);
                    if (!isnotRepeat) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("物料“%1$s”：序列号%2$s重复。",
                                "ScpSaloutSerialNumberValidator_0", "scm-scp-opplugin",
                                materialDyn.getString("name"), snNumber));
                    }
                }
            }
        }

        // 序列号是否已存在
        filter = new QFilter("material", "in", materialId2SnNumberMap.keySet())
                .and("number", "in", allSnNumbers);
        DynamicObjectCollection snMainfiles =
                QueryServiceHelper.query("bd_snmainfile", "id,number,material.id", filter.toArray());
        for (DynamicObject snmainfile : snMainfiles) {
            materialId2ExsitedSnNumberMap
                    .computeIfAbsent(snmainfile.getLong("material.id"),
                            (i) -> new HashSet<String>())
                    .add(snmainfile.getString("number"));
        }
        // When no master record matched, nothing can already exist, and the third pass is skipped.
        if (snMainfiles.isEmpty()) {
            return;
        }

        // 序列号检查
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntitys) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                DynamicObject materialInventory = entry.getDynamicObject("materialinventory");
                if (!SerialNumberHelper.isEnableSerial(materialInventory)) {
                    continue;
                }
                // Reads the material id from the row itself to find that material's existing
                // numbers.
                long materialId = entry.getLong("material.id");
                // 序列号已存在；校验
                Set<String> snNumbers = entryId2SnNumberMap.get(entry.getLong("id"));
                if (snNumbers == null) {
                    continue;
                }
                Set<String> exsitedSnNumbers = materialId2ExsitedSnNumberMap.get(materialId);
                for (String snNumber : snNumbers) {
                    // exsitedSnNumbers is null when the material has no master record in the
                    // results; each matching number yields its own message.
                    if (exsitedSnNumbers != null && exsitedSnNumbers.contains(snNumber)) {
                        DynamicObject materialDyn = entryid2materialDynMap.get(entry.getLong("id"));
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("物料“%1$s”：序列号%2$s已存在。",
                                "ScpSaloutSerialNumberValidator_1", "scm-scp-opplugin",
                                materialDyn.getString("name"), snNumber));
                    }
                }
            }
        }
    }

}
