// Stand-in for the platform: which properties of a data entity were set since it was loaded.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState {

    private final DynamicObjectType type;
    private final Set<String> dirty;

    DataEntityState(DynamicObjectType type, Set<String> dirty) {
        this.type = type;
        this.dirty = dirty;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : dirty) {
            properties.add(type.register(name));
        }
        return properties;
    }

    /** Forgets the changes: the entity now stands as loaded. */
    public void clear() {
        dirty.clear();
    }
}
