// Stand-in for the platform's XDBErrorCode: the sharding errors the error handler names.
package kd.bos.exception;

public class XDBErrorCode {
    public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode("bos.xdb.sqlRWTimeOut", "%s");
    public static final ErrorCode xdbMultiDBWrited = new ErrorCode("bos.xdb.multiDBWrited", "%s");
    public static final ErrorCode xdbDeleteShardingColumn = new ErrorCode("bos.xdb.deleteShardingColumn", "%s");
    public static final ErrorCode xdbUpdateShardingColumn = new ErrorCode("bos.xdb.updateShardingColumn", "%s");
    public static final ErrorCode xdbRenameTable = new ErrorCode("bos.xdb.renameTable", "%s");
    public static final ErrorCode xdbDeleteShardingTable = new ErrorCode("bos.xdb.deleteShardingTable", "%s");
}
