// Stand-in for the platform's Plugin: a plugin of a form (its id, class, source form and whether it is on).
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class Plugin {
    private String fpk;
    private String className;
    private boolean enabled;
    private String sourceNumber;
    private LocaleString sourceName;

    public String getFpk() { return fpk; }
    public void setFpk(String fpk) { this.fpk = fpk; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getSourceNumber() { return sourceNumber; }
    public void setSourceNumber(String sourceNumber) { this.sourceNumber = sourceNumber; }
    public LocaleString getSourceName() { return sourceName; }
    public void setSourceName(LocaleString sourceName) { this.sourceName = sourceName; }
}
