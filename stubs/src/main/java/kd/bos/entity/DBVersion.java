// Stand-in for the platform's DBVersion: the version of the metadata database (system property db.version, default "1.0").
package kd.bos.entity;

public class DBVersion {
    public static String getVer() {
        return System.getProperty("db.version", "1.0");
    }
}
