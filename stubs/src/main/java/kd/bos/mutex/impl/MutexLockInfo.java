// Stand-in for the host platform: the description of one data lock.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String dataObjId;
    private String groupId;
    private String entityNumber;
    private String operationKey;
    private boolean strict;

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
