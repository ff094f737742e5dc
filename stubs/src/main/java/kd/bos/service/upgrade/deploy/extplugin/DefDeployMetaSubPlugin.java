// Stand-in for the platform's DefDeployMetaSubPlugin: the default before-deploy plugin; it lets every metadata pass.
package kd.bos.service.upgrade.deploy.extplugin;

public class DefDeployMetaSubPlugin implements IDeployMetaSubPlugin {
    @Override
    public void beforeDeploy(DeployBeforeArgs args) {
    }
}
