// Stand-in for the platform: copies of data entities.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A deep copy of the entity under the same type; its ids (and its rows') cleared when asked. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copy.setParent(source.getParent());
        for (Map.Entry<String, Object> en : source.values().entrySet()) {
            Object v = en.getValue();
            if (clearPrimaryKeyValue && "id".equals(en.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(en.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject rowCopy = (DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else {
                copy.set(en.getKey(), v);
            }
        }
        return copy;
    }
}
