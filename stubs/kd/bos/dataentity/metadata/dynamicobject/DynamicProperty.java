// Stand-in for the platform: a named property that reads and writes a data entity's value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }
}
