// Stand-in for the host platform: the type of a base data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    protected int masteridType;

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }
}
