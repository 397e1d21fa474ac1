// Stand-in for the platform: bill numbers, counted per entity.
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        // The bill and orgId are ignored here, while the platform's code rule may depend on both.
        return Store.nextNumber(entityName);
    }
}
