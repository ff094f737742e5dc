// Stand-in for the platform's DeployResult: the info, warn and error lines of a deploy.
package kd.bos.service.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

public class DeployResult {
    private final List<String> infos = new ArrayList<>();
    private final List<String> warns = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public void addInfo(String msg) { infos.add(msg); }
    public void addWarn(String msg) { warns.add(msg); }
    public void addError(String msg) { errors.add(msg); }
    public List<String> getInfos() { return infos; }
    public List<String> getWarns() { return warns; }
    public List<String> getErrors() { return errors; }
}
