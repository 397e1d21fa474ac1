// Stand-in for the accounting side's statistics record service, working on the store.
package host.service;

import java.util.List;

import host.Store;
import kd.bos.orm.query.QFilter;

public class MalStatDataService {

    /** Deletes the mal_statdata records with these ids. */
    public static void deleteStatData(List<?> ids) {
        Store.send("MalStatDataService.deleteStatData", ids);
        Store.delete("mal_statdata", new QFilter("id", "in", ids).toArray());
    }
}
