// Stand-in for the platform's XDBErrorCode: the sharding errors the error handler names.
package kd.bos.exception;

public class XDBErrorCode {
    public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode("bos.xdb.sqlRWTimeOut",
            "The table is locked while it is being sharded.");
    public static final ErrorCode xdbMultiDBWrited = new ErrorCode("bos.xdb.multiDBWrited",
            "A transaction wrote to more than one database.");
    public static final ErrorCode xdbDeleteShardingColumn = new ErrorCode("bos.xdb.deleteShardingColumn",
            "The sharding column cannot be deleted.");
    public static final ErrorCode xdbUpdateShardingColumn = new ErrorCode("bos.xdb.updateShardingColumn",
            "The sharding column cannot be updated.");
    public static final ErrorCode xdbRenameTable = new ErrorCode("bos.xdb.renameTable",
            "A sharded table cannot be renamed.");
    public static final ErrorCode xdbDeleteShardingTable = new ErrorCode("bos.xdb.deleteShardingTable",
            "A sharded table cannot be dropped.");
}
