/*
 * Runs work in a new transaction. A RuntimeException or Error marks the transaction for rollback
 * before being rethrown, and try-with-resources closes the handle on every path.
 */
package kd.pmc.pmpd.business.helper;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 事务帮助类
 */
public final class TXServiceHelper {

    private TXServiceHelper() {
    }

    /**
     * 在一个新事务中执行：任一写入失败时整体回滚，异常继续抛出
     *
     * @param runnable 事务内的写入
     */
    public static void executeWithTX(Runnable runnable) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                handle.markRollback();
                throw e;
            }
        }
    }
}
