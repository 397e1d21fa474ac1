// Stand-in for the platform: the links between bills: the target bills are those in the store
// with a row (or header) whose srcbilltype is the source entity and srcbillid one of the ids.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Store;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return Store.findTargets(sourceEntity, sourceIds, new HashMap<>());
    }
}
