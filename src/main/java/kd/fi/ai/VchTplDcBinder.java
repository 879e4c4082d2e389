package kd.fi.ai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.entity.filter.FilterCondition;

/**
 * Binds the type names written in a voucher template's JSON to the template model classes: each
 * class is written under its data entity type name (the simple class name), so the JSON does not
 * depend on the package. Other types keep the names of the base binder.
 */
public class VchTplDcBinder extends DcBinder {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    private static final Map<Class<?>, String> NAMES = new HashMap<>();

    static {
        // A class left out of this list is named by the base binder instead of its type name.
        register(VCHTemplate.class, VchTplBizGroup.class, VchTplEntry.class, VchTplExpression.class,
                FilterCondition.class, VchExpireDate.class, VchFormulaFilterset.class, VchFormulaFilterSetRow.class,
                VchTplEntryMergeOption.class, VchTplAccts.class, VchTplAcctFactorMap.class, VchTplAcccounts.class,
                VchTplAccount.class, VchTplAsst.class, VchTplMainAsst.class, VchTplBizAssists.class,
                AbstractVchTplItemMap.class, VchTplAsstDimFactorSource.class, VchTplAgrss.class, VchTplAgrs.class,
                VchFlexMappingItem.class, VchSingleFlexMapping.class, VchTplCashflow.class, VchTplCashflowConst.class,
                VchTplSuppcfitem.class, VchMainDataMapping.class, VchSupDataMapping.class, VchTplComAssist.class,
                VchComAssistEntryInfo.class, CommonAssistItem.class, VchTplDcs.class, VchTplDc.class,
                VchTplVoucherTypes.class, VchTplVoucherType.class);
    }

    private static void register(Class<?>... types) {
        for (Class<?> type : types) {
            DataEntityTypeAttribute attr = type.getAnnotation(DataEntityTypeAttribute.class);
            // Without the annotation, or with an empty name, the simple class name is used. Two
            // classes under one name leave TYPES pointing at the later one.
            String name = attr != null && !attr.name().isEmpty() ? attr.name() : type.getSimpleName();
            TYPES.put(name, type);
            NAMES.put(type, name);
        }
    }

    @Override
    public Class<?> bindToType(String typeName) {
        Class<?> type = TYPES.get(typeName);
        // Unknown names go to the base binder, so JSON holding other types still reads.
        return type != null ? type : super.bindToType(typeName);
    }

    @Override
    public String bindToName(Class<?> type) {
        String name = NAMES.get(type);
        // Unregistered classes keep the base binder's naming.
        return name != null ? name : super.bindToName(type);
    }
}
