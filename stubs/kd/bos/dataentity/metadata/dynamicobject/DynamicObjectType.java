// Stand-in for the platform: a schemaless type. A property exists once some object of the type
// holds it; entry row types hang off their owner's type by entry key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public DynamicProperty register(String propertyName) {
        return properties.computeIfAbsent(propertyName, DynamicProperty::new);
    }

    public DynamicObjectType entryType(String entryKey) {
        return entryTypes.computeIfAbsent(entryKey, DynamicObjectType::new);
    }
}
