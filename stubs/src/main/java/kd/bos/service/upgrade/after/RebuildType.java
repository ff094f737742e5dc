// Stand-in for the platform's RebuildType: what a rebuild task rebuilds.
package kd.bos.service.upgrade.after;

public enum RebuildType {
    RebuildAllMeta, RebuildAllApp
}
