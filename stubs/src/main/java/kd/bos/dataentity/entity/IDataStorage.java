// Stand-in for the host platform: the value storage of a data object.
package kd.bos.dataentity.entity;

public interface IDataStorage {
}
