/*
 * Metadata of a flex field group, combining field lookup and value-set column views with an
 * enabled flag, owning entity and owning table.
 */
package kd.fi.v2.fah.models.flex;

import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.sqlbuilder.IFlexFieldLookup;

public interface IFlexGrpMeta<FIELD extends IFlexFieldMeta> extends IFlexFieldLookup<FIELD>, IValueSetMeta<FIELD> {

    boolean isEnabled();

    /**
     * 所属单据的标识
     */
    String getOwnerEntityNum();

    /**
     * 所属单据的物理表
     */
    String getOwnerTableName();

    @Override
    Long getTypeId();

}
