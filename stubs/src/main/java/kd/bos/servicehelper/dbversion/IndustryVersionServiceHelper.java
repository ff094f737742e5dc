// Stand-in for the platform's IndustryVersionServiceHelper: the industry versions put in per product; none for an unknown
// product; a blank product number is refused.
package kd.bos.servicehelper.dbversion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class IndustryVersionServiceHelper {
    private static final Map<String, List<IndustryVersionInfo>> VERSIONS = new ConcurrentHashMap<>();

    public static void putVersion(String productNumber, IndustryVersionInfo info) {
        VERSIONS.computeIfAbsent(productNumber, k -> new CopyOnWriteArrayList<>()).add(info);
    }

    public static List<IndustryVersionInfo> getVersion(String productNumber) {
        if (StringUtils.isBlank(productNumber)) {
            throw new KDException(new ErrorCode("bos.dbversion.product", "no product number"));
        }
        return new ArrayList<>(VERSIONS.getOrDefault(productNumber, new ArrayList<>()));
    }
}
