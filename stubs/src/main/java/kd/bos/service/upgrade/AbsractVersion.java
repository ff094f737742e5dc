// Stand-in for the platform's AbsractVersion: a version being deployed; the host's subclass answers its two checks.
package kd.bos.service.upgrade;

public abstract class AbsractVersion {
    /** True when this version may replace the installed one. */
    public abstract boolean checkVer();

    /** True when the versions this one relies on are installed. */
    public abstract boolean checkRely();
}
