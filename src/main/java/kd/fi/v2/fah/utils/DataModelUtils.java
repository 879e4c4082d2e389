package kd.fi.v2.fah.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.models.modeling.base.BaseModelCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.validator.processor.IMasterDataBatchValidateProcessor;

/**
 * Helpers of external data models: numbers, group long numbers, field properties and the master
 * data references of field default values.
 */
public final class DataModelUtils {

    /**
     * Separator of the names in a full field name.
     */
    private static final String Full_Name_Splitter = "/";

    /**
     * A model, group or field number: a letter first, then letters, digits and underscores.
     */
    private static final Pattern Number_Pattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    /**
     * Gives access to the long number parsing of the model collections.
     */
    private static final class LongNumberParser extends BaseModelCollection<String, DataModelFieldCfg> {
        /**
         * Returns the long number before the last Path_Splitter. getFieldFullName depends on this
         * giving null at a top group, because its walk up the path stops only on null.
         */
        private String parentOf(String longNumber) {
            return parseEntryParentNumber(longNumber, FAHCommonConstant.Path_Splitter);
        }
    }

    /**
     * Used only for its long number parsing; no fields are ever added to it.
     */
    private static final LongNumberParser Long_Number_Parser = new LongNumberParser();

    private DataModelUtils() {
    }

    /**
     * Whether the text is a valid model, group or field number: it starts with a letter and holds
     * only letters, digits and underscores.
     */
    public static boolean isNumberMatch(String number) {
        // matches() tests the whole text, so "a1 b" fails. A null number gives false instead of an
        // exception.
        return number != null && Number_Pattern.matcher(number).matches();
    }

    /**
     * Number of a group: the last part of its long number, e.g. "b" for "a|b".
     */
    public static String getNumber(String groupLongNumber) {
        if (groupLongNumber == null) {
            return null;
        }
        // Without a splitter, lastIndexOf gives -1, so the substring starts at 0 and the whole
        // text comes back, e.g. "a" for "a".
        return groupLongNumber.substring(groupLongNumber.lastIndexOf(FAHCommonConstant.Path_Splitter) + 1);
    }

    /**
     * Long number of the parent group, e.g. "a" for "a|b"; null for a top group.
     */
    public static String getParentLongNumber(String groupLongNumber) {
        return groupLongNumber == null ? null : Long_Number_Parser.parentOf(groupLongNumber);
    }

    /**
     * Reads field properties from their JSON array, as they are stored with the field.
     *
     * @return the properties keyed by name; empty for empty text
     */
    public static BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> fromJsonToDataModelField(String json) {
        BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props =
                new BaseMutableArrayMapStorage<>(0, DataModelFieldPropCfg.class, true);
        if (StringUtils.isEmpty(json)) {
            return props;
        }
        List<DataModelFieldPropCfg> propList = JSON.parseArray(json, DataModelFieldPropCfg.class);
        if (propList != null) {
            // Null elements, e.g. from "[null]", are dropped so the storage only receives real
            // properties.
            propList.removeIf(Objects::isNull);
            props.batchAdd(propList);
        }
        return props;
    }

    /**
     * Full name of a field for messages: the model, the groups from the top group down and the
     * field, e.g. "Model(m01)/Head/Entry/Amount(amount)". Groups are named by their name, or by
     * their number when the model does not hold them.
     *
     * @param fieldName name of the field as it is to be shown
     * @param model     model of the field, may be null
     * @param group     group of the field, may be null
     */
    public static String getFieldFullName(String fieldName, DataModelCfg model, DataModelFieldCollection group) {
        LinkedList<String> names = new LinkedList<>();
        names.add(fieldName);
        if (group != null) {
            String longNumber = group.getNumber();
            if (longNumber == null) {
                // A group without a long number contributes only its name, and the walk below is
                // skipped.
                names.addFirst(group.getName());
            }
            while (longNumber != null) {
                // Path groups are looked up in the model by long number. When the model lacks the
                // given group's own long number, the given group object names that level.
                DataModelFieldCollection pathGroup = model != null ? model.get(longNumber) : null;
                if (pathGroup == null && longNumber.equals(group.getNumber())) {
                    pathGroup = group;
                }
                // A missing ancestor or an empty group name falls back to the last part of that
                // long number.
                names.addFirst(pathGroup != null && StringUtils.isNotEmpty(pathGroup.getName()) ? pathGroup.getName()
                        : getNumber(longNumber));
                longNumber = getParentLongNumber(longNumber);
            }
        }
        if (model != null) {
            // A model with an empty name shows only its number, e.g. "m01".
            names.addFirst(StringUtils.isEmpty(model.getName()) ? model.getNumber()
                    : model.getName() + "(" + model.getNumber() + ")");
        }
        return String.join(Full_Name_Splitter, names);
    }

    /**
     * Registers the default values of the base data and assistant data fields of the model for
     * validation, with the field as referring object, so the default values can be checked and
     * repointed in the current data. A default value is registered with its number as key and its
     * id as value; the data type is the base data entity, or the assistant data group number for
     * assistant data (both kept in refBaseProp). Fields without such a default value or data type
     * are skipped.
     */
    public static void registerValiateMasterData(DataModelCfg model,
                                                 IMasterDataBatchValidateProcessor<String, Object, DataModelFieldCfg> processor) {
        if (model == null || processor == null || model.isEmpty()) {
            return;
        }
        for (DataModelFieldCollection group : model) {
            if (group == null || group.isEmpty()) {
                continue;
            }
            for (DataModelFieldCfg fieldCfg : group) {
                MasterDataGroupTypeEnum dataGrpType;
                // The assignment in the condition keeps the converted group type. Fields whose
                // data type is not a master data group type are skipped.
                if (fieldCfg == null || (dataGrpType = MasterDataGroupTypeEnum.convert(fieldCfg.getDataType())) == null) {
                    continue;
                }
                String dataType = fieldCfg.getRefBaseProp();
                DataModelFieldPropCfg defValueDesignProp = fieldCfg.getProps().get(FieldPropEnum.DEFVALUEDESIGN.getNumber());
                if (StringUtils.isEmpty(dataType) || defValueDesignProp == null
                        || StringUtils.isEmpty(defValueDesignProp.getPropValue())) {
                    continue;
                }
                // The property value is JSON text of a DefValueDesign, and its funcParameter is
                // JSON text again, holding "number" and "id". Text that does not parse throws out
                // of this method.
                DefValueDesign defValueDesign = JSON.parseObject(defValueDesignProp.getPropValue().toString(), DefValueDesign.class);
                if (defValueDesign == null || StringUtils.isEmpty(defValueDesign.getFuncParameter())) {
                    continue;
                }
                JSONObject funcParameter = JSON.parseObject(defValueDesign.getFuncParameter());
                String number = funcParameter.getString("number");
                if (StringUtils.isEmpty(number)) {
                    continue;
                }
                // The id is passed as read and may be null when only a number is stored.
                processor.registerValidateData(dataGrpType, dataType, number, funcParameter.get("id"), fieldCfg);
            }
        }
    }
}
