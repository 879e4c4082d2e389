package kd.fi.v2.fah.serializer;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A storage with its own JSON form: only its elements are written, and {@link CustomJsonSerializer}
 * rebuilds it from them by element class.
 * <p>
 * The written form is a {@link kd.fi.v2.fah.models.serialize.JsonSerializeNodeWrapper} holding the
 * storage class, the element class, the version, the control flags and the data.
 */
public interface ICustomJsonSerialize {

    /**
     * @return the elements to write, usually an array
     */
    Object getJsonSerializeV();

    /**
     * Rebuilds the storage from the parsed elements.
     *
     * @param values        the parsed elements, an array or a collection
     * @param clazzType     element class
     * @param caseSensitive whether keys are case sensitive
     */
    void setJsonSerializeV(Object values, Class clazzType, boolean caseSensitive);

    /**
     * @return the element class, used to parse the elements back
     */
    Class getCustomSerializeClass();

    /**
     * @return whether there is anything to write
     */
    boolean needToSerialize();

    /**
     * @return the version of the written form
     */
    @JSONField(serialize = false)
    @JsonIgnore
    default int getVersion() {
        // CustomJsonSerializer does not read this value back when it rebuilds a storage.
        return 0;
    }

    /**
     * @return whether keys are case sensitive
     */
    @JSONField(serialize = false)
    @JsonIgnore
    default boolean isCaseSensitive() {
        // True matches the case sensitivity that CustomJsonSerializer uses when it reads a bare
        // array without flags.
        return true;
    }

    /**
     * @return whether {@link #rebuildAfterDeSerialize()} must run after parsing
     */
    @JSONField(serialize = false)
    @JsonIgnore
    default boolean isNeedRebuildAfterDeSerialize() {
        // With false, the rebuild bit stays off and rebuildAfterDeSerialize is not called after
        // reading.
        return false;
    }

    /**
     * Rebuilds internal structures, such as the key index, after parsing.
     *
     * @return whether anything was rebuilt
     */
    default boolean rebuildAfterDeSerialize() {
        // CustomJsonSerializer calls this only when the written flags have the rebuild bit set.
        // Its return value is ignored there.
        return false;
    }
}
