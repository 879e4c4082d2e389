package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * Handle that takes its value from a formula on the source row. A blank formula gives the default
 * value. An evaluation error gives null (FormulaMode reports it), not the default value.
 *
 * @param <T> type of the value
 */
public class FormulaGetHandle<T> extends AbstractGetValueHandle<T> {

    protected String formula;

    protected T defValue;

    protected IGetValueMode<T> valueMode;

    /**
     * Compiles at once.
     *
     * @param formula  the formula; blank for the default value
     * @param defValue the value of a blank formula
     */
    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defValue) {
        super(taskContext);
        this.formula = formula;
        this.defValue = defValue;
        // Compile runs here, so valueMode is already built when a subclass constructor continues,
        // and a subclass may replace it afterwards.
        preCompile();
    }

    /**
     * Builds the value mode again from the formula, so calling it twice gives the same state.
     */
    @Override
    public void Compile() {
        if (StringUtils.isBlank(formula)) {
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("(无)", "FormulaGetHandle_0", "fi-ai-mservice");
        } else {
            valueMode = new FormulaMode<>(taskContext, formula);
            description = String.format(ResManager.loadKDString("取公式的值：%s", "FormulaGetHandle_1", "fi-ai-mservice"),
                    formula);
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        // Falls back to the base variables only when no value mode was built; both branches of
        // Compile set one.
        return valueMode == null ? super.getVars() : valueMode.getVars();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // A missing value mode gives defValue, unlike a failed evaluation, which gives null.
        if (valueMode == null) {
            return defValue;
        }
        return valueMode.GetValue(fldProperties, sourceRow, extRow);
    }

    /**
     * Registers, for one source row, the batch functions the formula calls, so that they can be
     * run for all rows at once before the values are taken. A constant needs nothing.
     */
    @SuppressWarnings("rawtypes")
    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        if (valueMode instanceof FormulaMode) {
            ((FormulaMode) valueMode).matchBatchFunction(fldProperties, sourceRow);
        }
    }

    /**
     * May return a ConstMode as well as a FormulaMode; getFormulaMode returns only the latter.
     */
    public IGetValueMode<T> getValueMode() {
        return valueMode;
    }

    /**
     * The compiled formula, or null when the value is a constant.
     */
    @SuppressWarnings("unchecked")
    public FormulaMode<T> getFormulaMode() {
        return valueMode instanceof FormulaMode ? (FormulaMode<T>) valueMode : null;
    }

    private void preCompile() {
        Compile();
    }
}
