// Stand-in for the host platform: the value type of a data set column.
package kd.bos.algo;

import kd.bos.dataentity.entity.ObjectConverter;

public class DataType {
    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public Object convertValue(Object value) {
        return ObjectConverter.convert(value, javaType, null);
    }
}
