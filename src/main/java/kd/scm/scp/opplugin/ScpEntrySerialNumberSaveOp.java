/*
 * Rebuilds the serial-number relation for one arrival detail row. Inside the operation
 * transaction, any sbs_billsnrelation records with the same bill type, bill id and entry id under
 * the materialentry key are deleted. A new relation is then filled from the form's entryentity
 * rows and saved.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 到货明细录入序列号保存事件插件
 **/

public class ScpEntrySerialNumberSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity of the operation is read.
        DynamicObject dataEntity = e.getDataEntities()[0];
        String billtype = dataEntity.getString("billtype");
        Long billid = dataEntity.getLong("billid");
        Long entryid = dataEntity.getLong("entryid");
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");

        //先删除以前的数据
        DeleteServiceHelper.delete("sbs_billsnrelation", new QFilter("billtype", "=", billtype).and("entrykey", "=", "materialentry").and("billid", "=", billid).and("entryid", "=", entryid).toArray());

        // The old records are removed first, so saving again for the same row leaves one relation
        // rather than adding duplicates.
        DynamicObject sbsBillSnRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
        List<DynamicObject> billSNRelations = new ArrayList<>(1);
        billSNRelations.add(sbsBillSnRelation);

        sbsBillSnRelation.set("billid", billid);
        sbsBillSnRelation.set("entryid", entryid);
        sbsBillSnRelation.set("billtype", billtype);
        sbsBillSnRelation.set("entrykey", "materialentry");

        DynamicObjectCollection snRelationCollection = sbsBillSnRelation.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            String snNumber = entry.getString("snnumber");
            // Null or whitespace-only serial numbers are skipped; if every row is skipped, the
            // relation is still saved with no entry rows.
            if (snNumber == null || snNumber.trim().isEmpty()) {
                continue;
            }
            DynamicObject snRelation = snRelationCollection.addNew();
            snRelation.set("snnumber", snNumber);
            // The inventory organization is copied as its id, read through the invorg.id path.
            snRelation.set("invorg", entry.getLong("invorg.id"));
            snRelation.set("handlestatus", "A");
            snRelation.set("badhandmode", 1753569517181065216L);
            snRelation.set("remark", entry.getString("remark"));
        }

        // The header and its entry rows are written in one save call.
        SaveServiceHelper.save(billSNRelations.toArray(new DynamicObject[0]));
    }
}
