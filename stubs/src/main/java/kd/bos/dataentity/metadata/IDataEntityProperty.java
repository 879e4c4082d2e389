// Stand-in for the host platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    int getOrdinal();

    Object getParent();

    Class<?> getPropertyType();

    Object getValueFast(DynamicObject dataEntity);
}
