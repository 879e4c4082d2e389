package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;

/**
 * Fills the dimensions of the main cash flow item of an entry: the item asks for some
 * dimensions (its dimension items), and their values come from given dimension data (a mapping) or
 * from the dimensions of the entry's account.
 */
public class CashFlowMainAsstUtil {

    private final BizVoucherEntry entry;

    private final long mainCfItemId;

    private final ISingleTaskContext taskContext;

    /**
     * @param entry the voucher entry
     * @param mainCfItemId its main cash flow item
     * @param taskContext the task
     */
    public CashFlowMainAsstUtil(BizVoucherEntry entry, Long mainCfItemId, ISingleTaskContext taskContext) {
        this.entry = entry;
        // A null item id is kept as 0, which select treats as no item, so the entry's main
        // dimensions end up null.
        this.mainCfItemId = mainCfItemId == null ? 0L : mainCfItemId;
        this.taskContext = taskContext;
    }

    /**
     * Takes the item's dimensions from the given dimension data; the entry's main cash flow
     * dimensions are set (null when none of them is given) and returned.
     */
    public FlexEntireData getMainAsst(FlexEntireData flexData) {
        FlexEntireData main = select(flexData);
        // Set even when null, so main dimensions left on the entry by an earlier call are cleared.
        entry.setMainGrpFlexData(main);
        return main;
    }

    /**
     * Takes the item's dimensions from the dimensions of the entry's account; the entry's main cash
     * flow dimensions are set (null when the account carries none of them) and returned.
     */
    public FlexEntireData getMainAsstFromAcctAsst() {
        return getMainAsst(entry.getGrpFlexData());
    }

    private FlexEntireData select(FlexEntireData flexData) {
        if (flexData == null || mainCfItemId == 0L) {
            return null;
        }
        List<String> itemFlexFields = itemFlexFields();
        if (itemFlexFields.isEmpty()) {
            return null;
        }
        List<FlexEntireData.FlexData> kept = new ArrayList<>();
        // The outer loop runs over the item's fields, so the kept data follow the item's order,
        // not the order of the given data.
        for (String flexField : itemFlexFields) {
            for (FlexEntireData.FlexData data : flexData.getFlexDatas()) {
                // Ids are compared ignoring case. A field given only with a null value counts as
                // not given. The break keeps only the first match per field.
                if (data.getPropId().equalsIgnoreCase(flexField) && data.getValue() != null) {
                    kept.add(data);
                    break;
                }
            }
        }
        if (kept.isEmpty()) {
            return null;
        }
        FlexEntireData main = new FlexEntireData();
        main.setFlexDatas(kept);
        return main;
    }

    /**
     * The flex fields of the dimensions the cash flow item asks for, in the item's order.
     */
    private List<String> itemFlexFields() {
        List<String> fields = new ArrayList<>();
        // One row per dimension entry of the item, so a flex field can come more than once or be
        // blank.
        for (DynamicObject row : QueryServiceHelper.query("gl_cashflowitem",
                "checkitementry.asstactitem.flexfield flexfield",
                new QFilter[] { new QFilter("id", "=", mainCfItemId) })) {
            String flexField = row.getString("flexfield");
            // Blank fields are dropped, and so are repeats, keeping the first occurrence and its
            // position. The repeat check is case sensitive.
            if (flexField != null && !flexField.trim().isEmpty() && !fields.contains(flexField)) {
                fields.add(flexField);
            }
        }
        return fields;
    }
}
