package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * One factor of an assist dimension mapping whose value is given by an expression instead of a
 * bill field. The factor key names the factor's base data entity (data type "0") or the group of
 * its assistant data (other data types); an expression that gives a number text is turned into
 * the id of the item with that number there.
 */
public class AsstGetFromMappingExpHandel extends FormulaGetHandle<Object> {

    private static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    private final VchTplAsstDimFactorSource factorSource;

    private final Map<String, Object> numberIds = new HashMap<>(8);

    public AsstGetFromMappingExpHandel(ISingleTaskContext taskContext, VchTplAsstDimFactorSource factorSource) {
        // The factor source's expression is compiled as the formula; the default value is null.
        super(taskContext, factorSource.getExp(), null);
        this.factorSource = factorSource;
        this.description = String.format(ResManager.loadKDString("影响因素%1$s取表达式的值：%2$s", "AsstGetFromMappingExpHandel_0",
                "fi-ai-mservice"), factorSource.getFactorName(), factorSource.getExp());
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // Text is looked up only when the factor key is set; otherwise it is returned unchanged.
        if (value instanceof String && factorSource.getFactorKey() != null) {
            String number = ((String) value).trim();
            if (number.isEmpty()) {
                return null;
            }
            // Cached per trimmed number within this handle; a number with no match stores 0 and is
            // not queried again.
            return numberIds.computeIfAbsent(number, k -> {
                if ("0".equals(factorSource.getDataType())) {
                    return AccGetFromMappingExpHandel.numberToId(factorSource.getFactorKey(), k, null);
                }
                // For assistant data the factor key must parse as a Long group id, or
                // NumberFormatException is thrown.
                return AccGetFromMappingExpHandel.numberToId(ASSISTANT_DATA, k, Long.valueOf(factorSource.getFactorKey()));
            });
        }
        return value;
    }
}
