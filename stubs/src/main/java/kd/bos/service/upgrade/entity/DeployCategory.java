// Stand-in for the platform's DeployCategory: the part of a deploy a log line belongs to.
package kd.bos.service.upgrade.entity;

public enum DeployCategory {
    Package, Script, Xml, Dym, Jar
}
