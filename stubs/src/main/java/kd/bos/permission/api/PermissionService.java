// Stand-in for the platform's PermissionService: takes the permission files of a deploy.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;

public interface PermissionService {
    void upgradePreProcess(List<PermUpgradePreProcessFile> files);
}
