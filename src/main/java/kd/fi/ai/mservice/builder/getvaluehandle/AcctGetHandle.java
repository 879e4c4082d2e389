/*
 * Chooses once, at construction, which handle supplies the account value, then forwards both
 * variable lookup and value retrieval to it. A nonzero flex mapping id takes precedence. Otherwise
 * source type "exp" selects the expression handler, and any other source type, including null,
 * falls to the map-based handler.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AcctGetHandle extends AbstractGetValueHandle<Object> {
    private VchTplAccts vchTempAccts;

    private List<IVariableMode> vars;

    private AbstractGetValueHandle<Object> handler;


    public AcctGetHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);

        this.vchTempAccts = vchTempAccts;
        this.preCompile();
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public AbstractGetValueHandle<Object> getHandler() {
        return this.handler;
    }

    @Override
    public void Compile() {
        if (vchTempAccts.getFlexMappingId() != 0) {
            this.handler = new VchFlexMappingGetHandle(this.taskContext, this.vchTempAccts.getFlexMappingItem(), this.vchTempAccts.getFlexMappingId(),
                    VchFlexMappingGetHandle.FlexMappingType.ACCOUNT);
        } else if ("exp".equals(this.vchTempAccts.getSourcetype())) {
            this.handler = new AccountExpGetHandler(this.taskContext, this.vchTempAccts);
        } else {
            this.handler = new AccountGetFromMapHandle(this.taskContext, this.vchTempAccts);
        }

        // Variables come from the chosen handle only, so they reflect just that branch.
        this.vars = this.handler.getVars();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Returns whatever the chosen handle returns; no conversion or null check happens here.
        return this.handler.GetVchFldValue(fldProperties, sourceRow, extRow);
    }

    private void preCompile() {
        this.Compile();
    }


}
