/*
 * Marks a background task context as a Serializable data item keyed by its task id.
 */
package kd.fi.v2.fah.task.common;

import java.io.Serializable;

import kd.fi.v2.fah.storage.IDataItemKey;

public interface IBackgroundTaskContext<TASK_ID> extends IDataItemKey<TASK_ID> , Serializable {

}
