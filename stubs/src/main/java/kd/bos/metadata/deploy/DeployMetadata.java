// Stand-in for the platform's DeployMetadata: one metadata of a deploy file (its id, version and design rows), and the
// binder that names the classes its XML holds.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class DeployMetadata {
    private String id;
    private long version;
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    /** Element name -> class, for DcxmlSerializer. */
    public static Map<String, Class<?>> getDCBinder() {
        Map<String, Class<?>> binder = new HashMap<>();
        for (Class<?> cls : new Class<?>[] { DeployMetadata.class, DesignFormMeta.class, DesignFormMetaL.class,
                DesignEntityMeta.class, DesignEntityMetaL.class }) {
            binder.put(cls.getSimpleName(), cls);
        }
        return binder;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public List<AbstractDesignMeta> getDesignMetas() { return designMetas; }
}
