package kd.scm.common.invcloud;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票云
 */
public class InvoiceCloudHelper {

    public static void deleteInvoice(DynamicObject invoice) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
