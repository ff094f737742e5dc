// Stand-in for the platform's DBRoute: names a database; every route here goes to the one embedded database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
}
