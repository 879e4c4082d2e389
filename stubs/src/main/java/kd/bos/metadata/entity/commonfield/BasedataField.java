// Stand-in for the host platform: a reference to base data in an entity design.
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

public class BasedataField extends Field {
    protected String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public JSONObject toStoreSpec() {
        JSONObject spec = super.toStoreSpec();
        spec.put("entity", baseEntityId);
        return spec;
    }

    @Override
    protected String getStoreType() {
        return "basedata";
    }
}
