// Stand-in for the platform: the rows of one entry, all of one row type, under one parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("rows"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.setParent(parent);
        add(row);
        return row;
    }

    /** Makes the rows those of the entry the collection is set under. */
    void adopt(DynamicObjectType rowType, DynamicObject owner) {
        type = rowType;
        parent = owner;
        for (DynamicObject row : this) {
            row.setParent(owner);
            row.setDynamicObjectType(rowType);
            row.values().keySet().forEach(rowType::register);
        }
    }
}
