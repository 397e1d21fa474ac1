// Stand-in for the platform: entity metadata by name.
package kd.bos.entity;

import host.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
