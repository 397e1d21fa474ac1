// Stand-in for the platform: the workflow engine's service.
package kd.bos.workflow.api;

public interface IWorkflowService {

    boolean inProcess(String businessKey);
}
