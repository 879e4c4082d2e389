package kd.fi.v2.fah.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kd.fi.v2.fah.models.serialize.JsonSerializeNodeWrapper;
import kd.fi.v2.fah.storage.IDataItemKey;
import kd.fi.v2.fah.storage.impl.AbstractMutableArrayMapStorage;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * JSON writer and reader of {@link ICustomJsonSerialize} storages.
 * <p>
 * Writing puts the storage into a {@link JsonSerializeNodeWrapper}: "_class" is the storage class,
 * "_customClass" the element class, "_flags" the control bits and "datas" the elements. Reading
 * creates the "_class" storage, parses "datas" as an array of "_customClass" and hands it to
 * {@link ICustomJsonSerialize#setJsonSerializeV(Object, Class, boolean)}, then calls
 * {@link ICustomJsonSerialize#rebuildAfterDeSerialize()} when the rebuild bit is set. A storage
 * with
 * nothing to serialize is written as null. Values that are not custom storages are written and read
 * by the normal rules.
 */
public class CustomJsonSerializer implements ObjectSerializer, ObjectDeserializer {

    /**
     * Reading looks these keys up in the written wrapper, so they have to stay the names the
     * wrapper is written under. Renaming one makes stored data unreadable.
     */
    private static final String Key_Source_Class = "_class";

    private static final String Key_Custom_Class = "_customClass";

    private static final String Key_Flags = "_flags";

    private static final String Key_Datas = "datas";

    public CustomJsonSerializer() {
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        if (object == null) {
            serializer.writeNull();
            return;
        }
        // Values that are not storages go back through the serializer, so the writer registered
        // for their class applies.
        if (!(object instanceof ICustomJsonSerialize)) {
            serializer.write(object);
            return;
        }
        writeCustomStorage(serializer, (ICustomJsonSerialize) object);
    }

    /**
     * The wrapper is written as a self-contained block without references, so reading it on its own
     * restores every element even when the same objects were written earlier in the document.
     */
    protected void writeCustomStorage(JSONSerializer serializer, ICustomJsonSerialize storage) {
        // Nothing to write becomes JSON null, and fromParsedValue reads that back as null, not as
        // an empty storage.
        if (!storage.needToSerialize()) {
            serializer.writeNull();
            return;
        }
        JsonSerializeNodeWrapper wrapper = new JsonSerializeNodeWrapper(storage);
        // The wrapper reads its flags from the storage; only the elements are written as data.
        wrapper.setData(storage.getJsonSerializeV());
        // The outer writer's features are copied except PrettyFormat, so the nested block stays
        // compact inside the outer text.
        int features = SerializerFeature.DisableCircularReferenceDetect.getMask();
        for (SerializerFeature feature : SerializerFeature.values()) {
            if (feature != SerializerFeature.PrettyFormat && serializer.isEnabled(feature)) {
                features |= feature.getMask();
            }
        }
        // The nested text is written raw with the outer mapping and date format but with no
        // filters. Filters registered on the outer serializer therefore do not reach the elements.
        serializer.getWriter().write(JSON.toJSONString(wrapper, serializer.getMapping(), new SerializeFilter[0],
                serializer.getDateFormatPattern(), features));
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The whole value is first parsed as generic JSON and only then converted. The parser must
        // be at the start of a complete value.
        Object parsed = parser.parse();
        return (T) fromParsedValue(parsed, type, parser.getConfig());
    }

    /**
     * The value may be an object, an array or null, so no token is fast-matched.
     */
    @Override
    public int getFastMatchToken() {
        return 0;
    }

    /**
     * Turns a parsed JSON value back into the storage: a wrapper object is rebuilt as described in
     * the class comment, a plain array fills a new storage of the declared type, and anything else
     * is converted to the declared type by the normal rules.
     */
    protected Object fromParsedValue(Object parsed, Type type, ParserConfig config) {
        if (parsed == null) {
            return null;
        }
        // A wrapper is rebuilt from its own "_class", whatever type was declared.
        if (parsed instanceof JSONObject && JsonSerializeNodeWrapper.isJsonSerializeNodeWrapper((JSONObject) parsed)) {
            return readWrapper((JSONObject) parsed, type, config);
        }
        Class<?> declaredClass = type != null ? TypeUtils.getRawClass(type) : null;
        // A bare array counts as storage data only when the declared raw class is a storage. The
        // element class comes from the last type argument.
        if (parsed instanceof JSONArray && declaredClass != null
                && ICustomJsonSerialize.class.isAssignableFrom(declaredClass)) {
            Class<?> itemClass = getDeclaredItemClass(type);
            ICustomJsonSerialize storage = (ICustomJsonSerialize) newInstance(declaredClass);
            // A bare array carries no flags, so keys are read as case sensitive, matching the
            // interface default.
            storage.setJsonSerializeV(parseItems(parsed, itemClass, config), itemClass, true);
            return storage;
        }
        if (type == null) {
            return parsed;
        }
        // Going back through text lets the declared type's registered readers apply, at the cost
        // of one extra serialization.
        return JSON.parseObject(JSON.toJSONString(parsed), type, config, JSON.DEFAULT_PARSER_FEATURE);
    }

    protected Object readWrapper(JSONObject wrapper, Type type, ParserConfig config) {
        // A class named in the data wins over the declared type. The declared type is used only
        // when "_class" is missing or empty, and an unknown name throws instead of falling back.
        Class<?> storageClass = loadClass(wrapper.getString(Key_Source_Class));
        if (storageClass == null && type != null) {
            storageClass = TypeUtils.getRawClass(type);
        }
        // The check runs before any instance is created, so a non-storage class is never
        // constructed.
        if (storageClass == null || !ICustomJsonSerialize.class.isAssignableFrom(storageClass)) {
            throw new IllegalArgumentException("Not a custom serialize storage class: " + storageClass);
        }
        // A missing "_flags" reads as 0, so every bit is off: no custom element class,
        // case-insensitive keys and no rebuild.
        int flags = wrapper.getIntValue(Key_Flags);
        Class<?> itemClass = null;
        if (isFlagOn(flags, JsonSerializeNodeWrapper.JsonSerializeControlFlagEnum.Use_Custom_Serialize_Class)) {
            String customClassName = wrapper.getString(Key_Custom_Class);
            if (customClassName != null && !customClassName.isEmpty()) {
                Class<?> expectClass = getDeclaredItemClass(type);
                if (expectClass == Object.class && BaseMutableArrayMapStorage.class.isAssignableFrom(storageClass)) {
                    // A map storage holds keyed items only.
                    expectClass = IDataItemKey.class;
                }
                // The element class name goes through the parser config's auto-type check with the
                // expected class, instead of being loaded directly like the storage class.
                itemClass = config.checkAutoType(customClassName, expectClass, JSON.DEFAULT_PARSER_FEATURE);
            }
        }
        // This covers the flag being off, an empty name, or the check returning null. In each case
        // the element class declared on the type is used.
        if (itemClass == null) {
            itemClass = getDeclaredItemClass(type);
        }
        boolean caseSensitive = isFlagOn(flags, JsonSerializeNodeWrapper.JsonSerializeControlFlagEnum.CaseSensitive);

        ICustomJsonSerialize storage = (ICustomJsonSerialize) newInstance(storageClass);
        if (storage instanceof AbstractMutableArrayMapStorage) {
            // Set first, so the key index built while the elements are added already has the
            // written case sensitivity.
            ((AbstractMutableArrayMapStorage<?, ?>) storage).setCaseSensitive(caseSensitive);
        }
        // When the element class is Object, the elements stay generic JSON values.
        storage.setJsonSerializeV(parseItems(wrapper.get(Key_Datas), itemClass, config), itemClass, caseSensitive);
        if (isFlagOn(flags, JsonSerializeNodeWrapper.JsonSerializeControlFlagEnum.Rebuild_After_DeSerialize)) {
            // This runs after every element has been set, so the rebuilt structures see the final
            // content.
            storage.rebuildAfterDeSerialize();
        }
        return storage;
    }

    private static boolean isFlagOn(int flags, JsonSerializeNodeWrapper.JsonSerializeControlFlagEnum flag) {
        // Example: with bit position 2 and flags 5 (binary 101), (5 >> 2) & 1 is 1, so the flag is
        // on.
        return ((flags >> flag.getBitPos()) & 1) != 0;
    }

    /**
     * Parses the elements as an array of the element class, so nested fields are read with their
     * own annotations. A single value becomes a one-element array.
     */
    protected Object parseItems(Object data, Class<?> itemClass, ParserConfig config) {
        if (data == null) {
            return null;
        }
        // Example: a single object {"a":1} is parsed as [{"a":1}].
        Object items = data instanceof JSONArray ? data : new JSONArray().fluentAdd(data);
        // For element class String this gives String[].class. The storage therefore always
        // receives a typed array, even when a collection was written.
        Class<?> arrayClass = Array.newInstance(itemClass, 0).getClass();
        // The elements are parsed with the default parser features, not with the features of the
        // outer parser.
        return JSON.parseObject(JSON.toJSONString(items), arrayClass, config, JSON.DEFAULT_PARSER_FEATURE);
    }

    /**
     * The element class from the last type argument of the declared type, Object when unknown.
     */
    protected Class<?> getDeclaredItemClass(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // Example: Map<String, Foo> gives Foo. A type variable or wildcard as the last
            // argument gives Object.
            if (args.length > 0 && args[args.length - 1] instanceof Class) {
                return (Class<?>) args[args.length - 1];
            }
        }
        return Object.class;
    }

    /**
     * Loads without initializing, so a class named in the data runs no code before it is checked.
     */
    protected Class<?> loadClass(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        // The context loader is tried first, then the loader of this class. Neither path
        // initializes the class.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, false, loader != null ? loader : CustomJsonSerializer.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            try {
                return Class.forName(className, false, CustomJsonSerializer.class.getClassLoader());
            } catch (ClassNotFoundException ex2) {
                throw new IllegalArgumentException("Class not found: " + className, ex2);
            }
        }
    }

    protected Object newInstance(Class<?> clazz) {
        // Rejecting interfaces and abstract classes here gives a clear message instead of a
        // reflective failure.
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            throw new IllegalArgumentException("Cannot create an instance of " + clazz.getName());
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // Private no-argument constructors are allowed. A class without any no-argument
            // constructor ends in IllegalArgumentException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create an instance of " + clazz.getName(), ex);
        }
    }
}
