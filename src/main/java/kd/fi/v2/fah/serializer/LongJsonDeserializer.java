/*
 * Converts between JSON and Long values for fastjson. On reading, deserialze parses the next value
 * and passes any non-null result to ObjectConverterFactory for conversion to Long. On writing,
 * write casts the object to Long and hands it to the serializer.
 */
package kd.fi.v2.fah.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * long类型的序列化
 **/
public class LongJsonDeserializer implements ObjectDeserializer, ObjectSerializer {
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        //转换long字段
        Object value = parser.parse();
        // A JSON null returns null without calling the converter.
        return value != null ? (T) ObjectConverterFactory.convert(value, Long.class) : null;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        // The cast requires a Long (or null), so this serializer must only be registered for
        // Long-typed values.
        serializer.write((Long) object);
    }
}
