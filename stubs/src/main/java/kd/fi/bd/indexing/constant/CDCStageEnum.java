// Stand-in for another application's code: the stages of a data change process.
package kd.fi.bd.indexing.constant;

public enum CDCStageEnum {
    Waiting_Start, Started, Processing, Completed, Canceled
}
