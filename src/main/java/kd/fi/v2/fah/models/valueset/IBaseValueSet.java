package kd.fi.v2.fah.models.valueset;

/**
 * One value row with meta data: values are read by column index, and {@link #getMeta()} describes
 * the columns.
 */
public interface IBaseValueSet extends IBaseSimpleValueRow<Object> {

    /**
     * @return the meta data, may be null
     */
    IValueSetMeta getMeta();
}
