// Part of the PermissionService stand-in: keeps the permission files deployed.
package kd.bos.permission.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;

public class PermissionServiceImpl implements PermissionService {
    private final List<PermUpgradePreProcessFile> files = new CopyOnWriteArrayList<>();

    @Override
    public void upgradePreProcess(List<PermUpgradePreProcessFile> files) {
        this.files.addAll(files);
    }

    public List<PermUpgradePreProcessFile> getFiles() { return files; }
}
