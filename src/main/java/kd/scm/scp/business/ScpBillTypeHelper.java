/*
 * Turns a JSON-serialized list selection into the set of entry primary keys it holds, each parsed
 * as a long.
 */
package kd.scm.scp.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 单据类型
 */
public class ScpBillTypeHelper {

    /** The entry ids of a serialized list selection; empty when it is blank. */
    public static Set<Long> assembleSelectRowIds(String listSelectedRowCollection) {
        Set<Long> ids = new HashSet<>();
        if (StringUtils.isNotBlank(listSelectedRowCollection)) {
            for (ListSelectedRow row : SerializationUtils.fromJsonString(listSelectedRowCollection,
                    ListSelectedRowCollection.class)) {
                // Rows selected at bill level carry no entry key and are skipped, so a selection
                // made only of whole bills yields an empty set.
                if (row.getEntryPrimaryKeyValue() != null) {
                    // The key is parsed through its string form, and duplicate keys collapse into
                    // one element of the set.
                    ids.add(Long.valueOf(row.getEntryPrimaryKeyValue().toString()));
                }
            }
        }
        return ids;
    }
}
