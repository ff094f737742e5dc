// Stand-in for the platform's DeployBeforeArgs: the metadata about to be deployed; a plugin may cancel it with a message.
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.metadata.deploy.DeployMetadata;

public class DeployBeforeArgs {
    private final DeployMetadata deployMetadata;
    private boolean cancel;
    private String message;

    public DeployBeforeArgs(DeployMetadata deployMetadata) {
        this.deployMetadata = deployMetadata;
    }

    public DeployMetadata getDeployMetadata() { return deployMetadata; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
