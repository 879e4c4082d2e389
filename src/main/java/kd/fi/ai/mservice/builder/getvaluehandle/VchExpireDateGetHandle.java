/*
 * Produces a voucher expiry date from a VchExpireDate setting. The constructor picks a value mode
 * in a fixed priority: a fixed constant date, the current time in the user's time zone, the
 * current period end date, or an expression. GetVchFldValue evaluates that mode and falls back to
 * the parent's handling when the mode is missing or yields nothing usable. It then truncates the
 * result to day precision.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;

public class VchExpireDateGetHandle extends VchFormulaConditionGetValueHandle<Date> {
    private VchExpireDate expireDate;
    /**
     * Stays null when no branch in expireDateCompile applies.
     */
    protected IGetValueMode<Date> valueMode;

    public VchExpireDateGetHandle(ISingleTaskContext taskContext, VchExpireDate expireDate) {
        super(taskContext, expireDate);
        this.expireDate = expireDate;
        expireDateCompile();
    }

    private void expireDateCompile() {
        // A fixed type is used only when a constant date is set and no expression is given;
        // otherwise the checks below apply.
        if (("fix".equalsIgnoreCase(expireDate.getSourcetype())) && expireDate.getConstDate() != null && StringUtils.isEmpty(expireDate.getExp())) {
            valueMode = new ConstMode<>(expireDate.getConstDate());
            description = ResManager.loadKDString("取固定值", "VchExpireDateGetHandle_0", "fi-ai-mservice");
        } else if (expireDate.ifNewDate()) {
            // The time is taken once at compile time, so every row evaluated by this handle gets
            // the same value.
            Date now = VchExpireDate.getNowByUserTimeZone();
            valueMode = new ConstMode<>(now);
            description = VchExpireDate.newDateAlias();
        } else if (expireDate.ifLastDate()) {
            valueMode = new ConstMode<>(taskContext.getBookInfo().getCurrentPeriodEndDate());
            description = VchExpireDate.lastDateAlias();
        } else if ("exp".equalsIgnoreCase(expireDate.getSourcetype())
                && StringUtils.isNotBlank(expireDate.getExp())) {
            valueMode = new FormulaMode<>(taskContext, expireDate.getExp());
            description = String.format(ResManager.loadKDString("取表达式%s", "VchExpireDateGetHandle_1", "fi-ai-mservice"),
                    expireDate.getDateName());
        }

        // Adds the mode's variables to the list returned by getVars, which has to be mutable.
        if (valueMode != null) {
            getVars().addAll(valueMode.getVars());
        }

    }

    @Override
    public Date GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
                               DynamicObject extRow) {
        Object obj = null;
        if (valueMode != null) {
            obj = valueMode.GetValue(fldProperties, sourceRow, extRow);
        }
        if (obj == null) {
            obj = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        }
        // SimpleDateFormat is not thread-safe; the formatter is obtained through ThreadCache under
        // a fixed key and built on first use.
        SimpleDateFormat sdf = ThreadCache.get("SimpleDateFormat-yyyy-MM-dd",
                () -> new SimpleDateFormat("yyyy-MM-dd"));
        Date date = null;
        // A String must be in yyyy-MM-dd form; a parse failure is rethrown as a KDException with a
        // system error code.
        if (obj instanceof String) {
            try {
                date = sdf.parse(obj + "");
            } catch (ParseException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        } else if (obj instanceof Date) {
            date = (Date) obj;
        } else {
            // A non-null value that is neither a String nor a Date is treated like null and
            // replaced by the parent's result.
            date = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        }

        if (date != null) {
            try {
                // Formatting and then parsing drops the time of day, so 15:30 on a given day
                // becomes midnight of that day.
                date = sdf.parse(sdf.format(date));
            } catch (ParseException e) {
            }
        }

        return date;
    }
}
