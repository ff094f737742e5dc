// Stand-in for the platform's IDeployMetaSubPlugin: a plugin asked before each metadata is deployed.
package kd.bos.service.upgrade.deploy.extplugin;

public interface IDeployMetaSubPlugin {
    void beforeDeploy(DeployBeforeArgs args);
}
