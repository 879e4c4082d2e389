package kd.fi.v2.fah.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.JavaBeanSerializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.v2.fah.models.modeling.IHasParentHierarchy;
import kd.fi.v2.fah.models.modeling.base.AbstractCacheableArrayModelCollection;

/**
 * JSON writer and reader of model collections: a model collection is read and written as a bean
 * (its properties and its "datas" elements), a storage in the form of {@link CustomJsonSerializer}.
 * <p>
 * The bean of a model collection is written and read directly, without looking up the serializer
 * registered for its class, so this class can be registered for the model classes themselves.
 * After reading, every element that has a parent link is linked to the collection again, because
 * the link is transient.
 */
public class CustomCollectionModelSerializer extends CustomJsonSerializer {

    /**
     * One bean writer is kept per concrete class and built on first use. The concurrent map lets
     * several threads write at the same time without building duplicates through computeIfAbsent.
     */
    private final Map<Class<?>, JavaBeanSerializer> beanSerializers = new ConcurrentHashMap<>(8);

    private final Map<Class<?>, JavaBeanDeserializer> beanDeserializers = new ConcurrentHashMap<>(8);

    public CustomCollectionModelSerializer() {
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        if (object == null) {
            serializer.writeNull();
            return;
        }
        if (object instanceof ICustomJsonSerialize) {
            writeCustomStorage(serializer, (ICustomJsonSerialize) object);
            return;
        }
        // Custom storages never reach this writer. Any other value, including a model collection,
        // is written by its own bean writer, even when a different writer is registered for its
        // class.
        beanSerializers.computeIfAbsent(object.getClass(), JavaBeanSerializer::new)
                .write(serializer, object, fieldName, fieldType, features);
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Class<?> rawClass = type != null ? TypeUtils.getRawClass(type) : null;
        // A bean reader needs a concrete class. A missing type, an interface or a custom storage
        // class therefore goes through the wrapper reader of the parent.
        if (rawClass == null || rawClass.isInterface() || ICustomJsonSerialize.class.isAssignableFrom(rawClass)) {
            return super.deserialze(parser, type, fieldName);
        }
        // The reader is built with the config of the first parser that asks for this class. Later
        // parsers with another config reuse that reader.
        JavaBeanDeserializer deserializer = beanDeserializers.computeIfAbsent(rawClass,
                clazz -> new JavaBeanDeserializer(parser.getConfig(), clazz));
        T result = deserializer.deserialze(parser, type, fieldName);
        // Only collections are relinked. Any other bean is returned exactly as it was read.
        if (result instanceof AbstractCacheableArrayModelCollection) {
            linkChildren((AbstractCacheableArrayModelCollection<?, ?>) result);
        }
        return result;
    }

    /**
     * Points every element with a parent link at the collection that holds it.
     */
    protected void linkChildren(AbstractCacheableArrayModelCollection<?, ?> collection) {
        if (collection.isEmpty()) {
            return;
        }
        for (Object child : collection) {
            if (child instanceof IHasParentHierarchy) {
                ((IHasParentHierarchy) child).setParent(collection);
            }
        }
    }
}
