// Stand-in for the host platform: the kinds of background tasks of the finance thread pool.
package kd.bos.ext.fi.thread;

public enum TaskType {
    AI_BUILD_VOUCHER, FAH_MASTER_DATA_VALIDATE
}
