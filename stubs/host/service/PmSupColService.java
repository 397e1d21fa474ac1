// Stand-in for the purchase application's supplier-collaboration service, working on the store.
package host.service;

import java.util.Collection;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PmSupColService {

    /** Sets refundconfirmstatus to params "status" on the pm_purrefundapplybill bills whose id is in params "ids". */
    public static void upRefundConfirmStatus(Map<Object, Object> params) {
        Store.send("PmSupColService.upRefundConfirmStatus", params);
        for (DynamicObject bill : Store.load("pm_purrefundapplybill",
                new QFilter("id", "in", (Collection<?>) params.get("ids")).toArray())) {
            bill.set("refundconfirmstatus", params.get("status"));
            Store.save(bill);
        }
    }
}
