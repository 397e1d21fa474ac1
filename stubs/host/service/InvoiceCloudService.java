// Stand-in for the invoice cloud's invoice service: its rim_invoice records in the store.
package host.service;

import java.util.List;

import host.Store;
import kd.bos.orm.query.QFilter;

public class InvoiceCloudService {

    /** Deletes the rim_invoice records with these serial numbers (invserialnum). */
    public static void deleteInvoice(List<?> serialNumbers) {
        Store.send("InvoiceCloudService.deleteInvoice", serialNumbers);
        Store.delete("rim_invoice", new QFilter("invserialnum", "in", serialNumbers).toArray());
    }
}
