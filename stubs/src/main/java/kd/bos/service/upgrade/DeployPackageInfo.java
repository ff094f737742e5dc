// Stand-in for the platform's DeployPackageInfo: the deploy records saved (deploy infos, script records), in memory by class.
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeployPackageInfo {
    private static final Map<Class<?>, List<Object>> RECORDS = new ConcurrentHashMap<>();

    public static void saveDeployInfo(Object info, Class<?> cls) {
        RECORDS.computeIfAbsent(cls, c -> new CopyOnWriteArrayList<>()).add(info);
    }

    public static <T> List<T> getDeployInfos(Class<T> cls) {
        List<T> infos = new ArrayList<>();
        for (Object info : RECORDS.getOrDefault(cls, Collections.emptyList())) {
            infos.add(cls.cast(info));
        }
        return infos;
    }
}
