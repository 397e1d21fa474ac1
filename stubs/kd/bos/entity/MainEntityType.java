// Stand-in for the platform: an entity's metadata; its fields are those the store's bills of the entity
// carry, its display name the scenario's name for it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(Store.displayName(getName()));
    }

    /** The header and entry fields of the stored bills, by field key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObject bill : Store.bills(getName())) {
            addFields(bill, fields);
        }
        return fields;
    }

    private static void addFields(DynamicObject object, Map<String, IDataEntityProperty> fields) {
        for (Map.Entry<String, Object> en : object.values().entrySet()) {
            if (en.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) en.getValue()) {
                    addFields(row, fields);
                }
            } else {
                fields.putIfAbsent(en.getKey(), object.getDynamicObjectType().register(en.getKey()));
            }
        }
    }
}
