package kd.scm.common.util.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 发票
 */
public class PurInvoiceUtil {

    public static void checkGoodsLineQuantity(BeforeOperationArgs e, DynamicObject[] invoices) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
