// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;

/** SQL on the store: the statement shapes the code uses, through the table and column names of the metadata. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new SqlStatement(sql.getSql(), sql.getParams()).query(algoKey);
    }

    /** Runs an update; the number of rows changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return new SqlStatement(sql, params == null ? new Object[0] : params).update();
    }

    public static long genLongId(String type) {
        return ID.genLongId();
    }
}
