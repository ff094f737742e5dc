// Stand-in for the platform's DeployPackageApp: rebuilds apps' runtime metadata (the task's apps, else every app of the
// group, and the apps queued by id since the last rebuild), one message per app.
package kd.bos.service.upgrade.after;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.MetaStore;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.DeployState;

public class DeployPackageApp {
    private static final Set<String> AFTER_REBUILD_APPS = ConcurrentHashMap.newKeySet();

    public static void addAfterRebuildApps(Set<String> appIds) {
        AFTER_REBUILD_APPS.addAll(appIds);
    }

    public Map<String, Object> rebuildAllAppMeta(DeployPackageParam param, String appGroup, DeployState state, RebuildType type) {
        Set<String> apps = new LinkedHashSet<>(param.getAppList());
        if (apps.isEmpty()) {
            for (Map<String, String> row : MetaStore.rows(appGroup, MetaStore.APP, "1 = 1")) {
                apps.add(row.get("FNUMBER"));
            }
        }
        AppDesignMetaReader reader = new AppDesignMetaReader();
        reader.setAppGroup(appGroup);
        for (String id : new ArrayList<>(AFTER_REBUILD_APPS)) {
            AFTER_REBUILD_APPS.remove(id);
            String number = reader.getAppNumberById(id);
            if (number != null) {
                apps.add(number);
            }
        }
        MetaRebuilder rebuilder = new MetaRebuilder(appGroup);
        List<String> success = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String app : apps) {
            try {
                rebuilder.rebuildRuntimeAppMetaByNumber(app);
                success.add(app + " BUILD SUCCESSFUL!");
            } catch (Exception e) {
                failed.add(app + " BUILD FAILED!!! " + e.getMessage());
            }
        }
        rebuilder.cleanAllAppMetadataCache();
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("failed", failed);
        return result;
    }
}
