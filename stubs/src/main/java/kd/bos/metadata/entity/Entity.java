// Stand-in for the platform's Entity: an entity of a design (the root, or an entry) and its table.
package kd.bos.metadata.entity;

public class Entity extends EntityItem {
    private String tableName;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
