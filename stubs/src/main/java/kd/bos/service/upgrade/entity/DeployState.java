// Stand-in for the platform's DeployState: the state record of a rebuild task.
package kd.bos.service.upgrade.entity;

public class DeployState {
    private final long taskId;

    public DeployState(long taskId) {
        this.taskId = taskId;
    }
}
