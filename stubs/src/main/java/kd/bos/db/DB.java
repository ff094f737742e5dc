// Stand-in for the platform's DB: every route goes to one embedded H2 database (URL from the system property
// kd.db.url, an in-memory database by default); the schema in /kd-schema.sql is run on first use;
// a thread's read context is kept by name.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialized;
    private static final ThreadLocal<String> THREAD_READ = new ThreadLocal<>();

    public static Connection getConnection() throws SQLException {
        Connection con = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"), "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    runSchema(con);
                    initialized = true;
                }
            }
        }
        return con;
    }

    private static void runSchema(Connection con) throws SQLException {
        InputStream in = DB.class.getResourceAsStream("/kd-schema.sql");
        if (in == null) {
            return;
        }
        String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        try (Statement st = con.createStatement()) {
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.db.query", "%s"), e.getMessage());
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db.execute", "%s"), e.getMessage());
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection con = getConnection();
             ResultSet rs = con.getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db.meta", "%s"), e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    /** One database without read replicas: the thread's read context is only kept, by name, until it is ended. */
    public static void beginThreadRead(String name) {
        THREAD_READ.set(name);
    }

    public static void endThreadReadWrite() {
        THREAD_READ.remove();
    }

    public static String getThreadRead() {
        return THREAD_READ.get();
    }

    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
    }
}
