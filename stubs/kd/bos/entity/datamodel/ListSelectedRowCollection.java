// Stand-in for the platform: the rows selected in a list; serialized as a JSON array of
// {"primaryKeyValue": .., "entryPrimaryKeyValue": ..}.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
}
