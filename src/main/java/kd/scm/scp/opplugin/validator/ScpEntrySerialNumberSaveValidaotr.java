/*
 * Validates a serial-number entry form before saving. Serial numbers must be unique within the
 * entries, their distinct count must equal the header qty, and none may already exist in
 * bd_snmainfile for the material's master record. Only the first data entity is read, so the
 * validator handles one bill per call. Blank serial numbers are ignored throughout.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpEntrySerialNumberSaveValidaotr extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] extendedDataEntitys = this.getDataEntities();
        Set<String> snNumbers = new HashSet<>();
        ExtendedDataEntity extendedDataEntity =  extendedDataEntitys[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        //获取序列号明细分录
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        //循环分录，判断序列号是否重复
        for(DynamicObject entry : entryentity){
            String snNumber = entry.getString("snnumber");
            if(snNumber == null || snNumber.trim().isEmpty()){
                continue;
            }
            // The first occurrence is kept, and each later repeat adds its own error with its row
            // seq, so a number entered three times yields two errors.
            if(snNumbers.contains(snNumber)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%1$s行，序列号%2$s重复。",
                        "ScpEntrySerialNumberSaveValidaotr_0", "scm-scp-opplugin", new Object[]{entry.getInt("seq"),snNumber}));
            }else{
                snNumbers.add(snNumber);
            }
        }
        //提示：“序列号数量”和所录入的序列号数量不一致。
        int paramQty = dataEntity.getInt("qty");
        // qty is compared against distinct non-blank numbers, so duplicates lower the count.
        // Example: qty 3 with entries A, A, B gives a set of 2, which raises both a duplicate
        // error and a count error.
        if(paramQty != snNumbers.size()){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("“序列号数量”和所录入的序列号数量不一致。",
                    "ScpEntrySerialNumberSaveValidaotr_2", "scm-scp-opplugin", new Object[0]));

        }
        //校验序列号是否已存在
        //查询该物料的序列号主档
        QFilter filter = new QFilter("material", "=", dataEntity.getLong("material.masterid.id")).and("number", "in", snNumbers);
        DynamicObjectCollection snMainFiles = QueryServiceHelper.query("bd_snmainfile", "id,number,material.name", filter.toArray());
        for(DynamicObject snMainFile : snMainFiles){
            String snumber = snMainFile.getString("number");
            String materialName = snMainFile.getString("material.name");
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("序列号%1$s在物料“%2$s”中已存在。",
                    "ScpEntrySerialNumberSaveValidaotr_1", "scm-scp-opplugin", new Object[]{snumber, materialName}));
        }

    }
}
