// Stand-in for the platform's DesignMetaL: the name of a design-metadata row in one language (columns FPKID, FID,
// FLOCALEID, FNAME).
package kd.bos.metadata;

public abstract class DesignMetaL extends AbstractDesignMeta {
    private String localeId;
    private String name;

    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
