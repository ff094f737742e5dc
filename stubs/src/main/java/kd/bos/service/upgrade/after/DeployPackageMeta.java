// Stand-in for the platform's DeployPackageMeta: rebuilds forms' runtime metadata through the metadata service: every form
// of the task's app group (built in that group), or the forms (and their inheritors) of the ids in the parameter "formIds".
package kd.bos.service.upgrade.after;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.DeployState;

public class DeployPackageMeta {
    public Map<String, Object> rebuildAllMeta(DeployPackageParam param, DeployState state) {
        MetadataServiceImpl service = new MetadataServiceImpl();
        service.setAppGroup(param.getAppGroup());
        return service.rebuildFormMetasByDesignMeta(true, param.isDiffVer(),
                new MetaRebuilder(param.getAppGroup()).getAllRebuildFormDesignMeta());
    }

    public Map<String, Object> batchRebuildForm(Map<String, Object> param) {
        return service().rebuildFormMetasByDesignMeta(true, false,
                new MetaRebuilder(null).getRebuildFormDesignMeta((List<String>) param.get("formIds")));
    }

    private static MetadataService service() {
        return (MetadataService) ServiceFactory.getService("MetadataService");
    }
}
