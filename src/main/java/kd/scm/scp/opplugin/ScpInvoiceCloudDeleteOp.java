/*
 * Runs after a delete is committed. Each deleted bill is checked for entryentity rows whose source
 * is the invoice cloud and whose check status is not PASS. A bill with at least one such row is
 * passed whole to InvoiceCloudHelper.deleteInvoice once. Other operation keys do nothing.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import kd.scm.common.invcloud.enums.InvSourceEnum;

/**
 * @description 删除时同步删除发票云中未查验通过的发票
 **/
public class ScpInvoiceCloudDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Header and entry fields are loaded for the cloud deletion call, which receives the whole
        // bill.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("entryentity.invcode");
        e.getFieldKeys().add("entryentity.invno");
        e.getFieldKeys().add("entryentity.invserialnum");
        e.getFieldKeys().add("entryentity.invsource");
        e.getFieldKeys().add("entryentity.invcheckstatus");
        e.getFieldKeys().add("entryentity.invid");
        e.getFieldKeys().add("entryentity.invdate");
        e.getFieldKeys().add("entryentity.invoiceamount");
        e.getFieldKeys().add("entryentity.invamount");
        e.getFieldKeys().add("entryentity.invtax");
        e.getFieldKeys().add("entryentity.reccompany");
        e.getFieldKeys().add("entryentity.invcompany");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        // Only "delete" triggers the cloud clean-up.
        switch (operationKey) {
            case "delete":
                for (DynamicObject dynamicObject : invoiceObjects) {
                    DynamicObjectCollection entryentityCol = dynamicObject.getDynamicObjectCollection(getEntryentitykey());
                    List<DynamicObject> invoiceList = new ArrayList<>(8);
                    for (DynamicObject dy : entryentityCol) {
                        String invcheckstatus = dy.getString("invcheckstatus");
                        String invsource = dy.getString("invsource");
                        // Both tests call equals on the enum value, so a null check status counts
                        // as not passed, while a null source never matches.
                        if (!InvCheckStatusEnum.PASS.getVal().equals(invcheckstatus) && InvSourceEnum.INVOICECLOUD.getVal().equals(invsource)) {
                            // The bill itself is added once per matching row, so the list serves
                            // only as a found-any flag.
                            invoiceList.add(dynamicObject);
                        }
                    }
                    if (!CollectionUtils.isEmpty(invoiceList)) {
                        // Called once per bill, however many of its rows matched.
                        InvoiceCloudHelper.deleteInvoice(dynamicObject);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fixed entry key used for the row lookup.
     */
    private String getEntryentitykey() {
        return "entryentity";
    }
}
