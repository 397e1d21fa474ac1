// Stand-in for the platform: the data entities a conversion built, by entity key.
package kd.bos.entity;

import java.util.Arrays;

public class ExtendedDataEntitySet {

    private final String entityKey;
    private final ExtendedDataEntity[] entities;

    public ExtendedDataEntitySet(String entityKey, ExtendedDataEntity[] entities) {
        this.entityKey = entityKey;
        this.entities = entities;
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        return entityKey.equals(key) ? Arrays.copyOf(entities, entities.length) : new ExtendedDataEntity[0];
    }
}
