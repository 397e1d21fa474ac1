// Stand-in for the workflow engine's service: a process is running for a business key while the
// store holds a wf_process record with that businesskey.
package host.service;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.IWorkflowService;

public class WorkflowService implements IWorkflowService {

    @Override
    public boolean inProcess(String businessKey) {
        return Store.load("wf_process", new QFilter("businesskey", "=", businessKey).toArray()).length > 0;
    }
}
