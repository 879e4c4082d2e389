package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * Flex field helpers for value sets and mappings.
 */
public final class ValueSetUtil {

    /**
     * Both keys are always put by getMappingTypeSort, so callers can read either one without a
     * null check.
     */
    private static final String Mapping_Input_Key = "input";

    private static final String Mapping_Output_Key = "output";

    /**
     * Ascending seq; fields without a seq go last and otherwise keep their stored order.
     */
    private static final Comparator<FlexFieldCfg> Seq_Comparator =
            Comparator.comparing(FlexFieldCfg::getSeq, Comparator.nullsLast(Comparator.naturalOrder()));

    private ValueSetUtil() {
    }

    /**
     * Physical columns of the value set fields, in field seq order.
     *
     * @return the column names; null when meta is null
     */
    public static String[] getValueSetTypeSort(FlexFieldGrpCfg meta) {
        if (meta == null) {
            return null;
        }
        // Null entries of meta are skipped, so the array can be shorter than meta.size().
        List<FlexFieldCfg> fields = getSortedFields(meta);
        String[] result = new String[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fields.get(i).getDbFieldNum();
        }
        return result;
    }

    /**
     * Physical columns of the mapping fields, split by usage into "input" and "output", each in
     * field seq order.
     * <p>
     * A field whose usage type is input goes to "input" and every other field to "output". For a
     * mapping structure the output fields of its output meta are included. Both keys are always
     * present.
     */
    public static Map<String, String[]> getMappingTypeSort(FlexFieldGrpCfg meta) {
        List<String> inputFields = new ArrayList<>();
        List<String> outputFields = new ArrayList<>();
        if (meta != null) {
            // Fields of a mapping structure's output meta come through here too, and are split by
            // their own usage type like the rest.
            for (FlexFieldCfg field : getSortedFields(meta)) {
                if (field.getFieldUsageType() == MappingValueType.INPUT.getCode()) {
                    inputFields.add(field.getDbFieldNum());
                } else {
                    outputFields.add(field.getDbFieldNum());
                }
            }
        }
        // With a null meta both keys still map to empty arrays, not null, unlike
        // getValueSetTypeSort.
        Map<String, String[]> result = new HashMap<>(2);
        result.put(Mapping_Input_Key, inputFields.toArray(new String[0]));
        result.put(Mapping_Output_Key, outputFields.toArray(new String[0]));
        return result;
    }

    private static List<FlexFieldCfg> getSortedFields(FlexFieldGrpCfg meta) {
        List<FlexFieldCfg> fields = new ArrayList<>(meta.size());
        meta.forEach((idx, field) -> {
            if (field != null) {
                fields.add(field);
            }
        });
        if (meta instanceof MappingStructureMeta) {
            FlexFieldGrpCfg outputMeta = ((MappingStructureMeta) meta).getOutputParamMeta();
            // The identity check keeps a structure that is its own output meta from adding every
            // field twice.
            if (outputMeta != null && outputMeta != meta) {
                outputMeta.forEach((idx, field) -> {
                    if (field != null) {
                        fields.add(field);
                    }
                });
            }
        }
        // List.sort is stable, so fields with equal or missing seq keep the order they were added
        // in: the meta's own fields first, then those of its output meta.
        fields.sort(Seq_Comparator);
        return fields;
    }
}
