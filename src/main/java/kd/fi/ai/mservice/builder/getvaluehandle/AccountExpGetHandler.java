package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Account of an entry taken by formula (account setting of source type "exp"). The formula may
 * give an account id, an account object, an array {account id, assist group id}, or an account
 * number; ids come back as Long, an array and a number come back unchanged for AccountSetHandle to
 * resolve.
 */
public class AccountExpGetHandler extends FormulaGetHandle<Object> {

    public AccountExpGetHandler(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext, vchTempAccts.getExp(), null);
    }

    @Override
    public void Compile() {
        super.Compile();
        // A null formula shows as empty text in the description.
        description = String.format(ResManager.loadKDString("按公式取科目：%s", "AccountExpGetHandler_0", "fi-ai-mservice"),
                formula == null ? "" : formula);
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // The key goes through its text, so Integer 123 and "123" both give Long 123.
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        // Whole numbers other than decimals are ids; a decimal or a text is an account number.
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            // Integer and Short widen to Long, e.g. Short 7 gives 7L.
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            // Plain text without trailing zeros: 1001.00 gives "1001", 1E+3 gives "1000".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // Null and any other type come back as they are.
        return value;
    }
}
