// Stand-in for the platform's MetaGrayService: the gray release record and the gray metadata of each app group, in memory.
package kd.bos.metagray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.gray.MetaGrayInfo;

public class MetaGrayService {
    private static final Map<String, GrayInfo> GRAY_INFOS = new ConcurrentHashMap<>();
    private static final List<MetaGrayInfo> META_GRAY_INFOS = new CopyOnWriteArrayList<>();

    public GrayInfo getGrayInfo(String appGroup) {
        return GRAY_INFOS.get(appGroup);
    }

    public void saveGrayInfo(GrayInfo grayInfo) {
        GRAY_INFOS.put(grayInfo.getAppGroup(), grayInfo);
    }

    public void updateGrayInfoStatus(String appGroup, String status) {
        GrayInfo info = GRAY_INFOS.computeIfAbsent(appGroup, g -> {
            GrayInfo created = new GrayInfo();
            created.setAppGroup(g);
            return created;
        });
        info.setReleaseStatus(status);
    }

    /** Ends the release: the record's status becomes "1". */
    public void releaseGrayInfo(String appGroup) {
        updateGrayInfoStatus(appGroup, "1");
    }

    public void saveMetaGrayInfo(List<MetaGrayInfo> infos) {
        for (MetaGrayInfo info : infos) {
            META_GRAY_INFOS.removeIf(old -> old.getId().equals(info.getId()) && old.getAppGroup().equals(info.getAppGroup()));
            META_GRAY_INFOS.add(info);
        }
    }

    public List<MetaGrayInfo> getMasterMetaGrayInfoByGroup(String appGroup) {
        List<MetaGrayInfo> result = new ArrayList<>();
        for (MetaGrayInfo info : META_GRAY_INFOS) {
            if (info.getAppGroup().equals(appGroup)) {
                result.add(info);
            }
        }
        return result;
    }

    public void removeGrayMeta(String appGroup) {
        META_GRAY_INFOS.removeIf(info -> info.getAppGroup().equals(appGroup));
    }

    /** The apps of the group's gray metadata, each once. */
    public List<GrayAppInfo> getGrayAppInfo(String appGroup) {
        Set<String> apps = new LinkedHashSet<>();
        for (MetaGrayInfo info : getMasterMetaGrayInfoByGroup(appGroup)) {
            apps.add(info.getAppId());
        }
        List<GrayAppInfo> result = new ArrayList<>();
        for (String app : apps) {
            result.add(new GrayAppInfo(app, appGroup));
        }
        return result;
    }
}
