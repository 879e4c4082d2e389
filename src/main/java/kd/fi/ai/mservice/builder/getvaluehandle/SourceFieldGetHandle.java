package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * Handle that reads one field of the source bill ("billno", "customer", "entryentity.amount").
 * A blank field gives the default value; the keywords newdate and lastdate give the current date
 * and the last day of the book's current period.
 *
 * @param <T> type of the value
 */
public class SourceFieldGetHandle<T> extends AbstractGetValueHandle<T> {

    protected String propName;

    protected T defValue;

    protected IGetValueMode<T> valueMode;

    /**
     * Compiles at once.
     *
     * @param propName the property path of the source bill; blank for the default value
     * @param defValue the value of a blank field, and of a field whose value is null
     */
    public SourceFieldGetHandle(ISingleTaskContext taskContext, String propName, T defValue) {
        super(taskContext);
        this.propName = propName;
        this.defValue = defValue;
        preCompile();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void Compile() {
        if (StringUtils.isBlank(propName)) {
            valueMode = new ConstMode<>(defValue);
            description = ResManager.loadKDString("(无)", "SourceFieldGetHandle_0", "fi-ai-mservice");
        } else if ("newdate".equals(propName)) {
            // The date is taken once at compile time, so every row gets the same instant.
            valueMode = new ConstMode<>((T) new Date());
            description = VchExpireDate.newDateAlias();
        } else if ("lastdate".equals(propName)) {
            // With no book info, or no period end date, the default value is used.
            Date lastDate = taskContext.getBookInfo() == null ? null : taskContext.getBookInfo().getCurrentPeriodEndDate();
            // The casts to T are unchecked, so a handle typed for something other than Date still
            // holds a Date; a mismatch shows only where the caller uses the value.
            valueMode = new ConstMode<>(lastDate == null ? defValue : (T) lastDate);
            description = VchExpireDate.lastDateAlias();
        } else {
            // Any other name is read from the row as a property path, including a keyword in
            // another case such as "NewDate".
            valueMode = new AutoMode<>(taskContext, propName);
            description = String.format(ResManager.loadKDString("取源单字段值：%s", "SourceFieldGetHandle_1", "fi-ai-mservice"),
                    propName);
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        return valueMode == null ? super.getVars() : valueMode.getVars();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        T value = valueMode == null ? null : valueMode.GetValue(fldProperties, sourceRow, extRow);
        // A field whose value is null gives defValue, the same as a blank setting, so the two
        // cannot be told apart.
        return value == null ? defValue : value;
    }

    private void preCompile() {
        Compile();
    }
}
