package kd.fi.v2.fah.models.valueset;

import java.util.Date;

import kd.fi.v2.fah.storage.IDataItemKey;

/**
 * A stored value row: besides the values it has a serial number, a validity period, an enabled
 * state and a multi-value flag.
 *
 * @param <K> key type of the row
 */
public interface IDataValueSet<K> extends IBaseValueSet, IDataItemKey<K> {

    /**
     * @return the serial number
     */
    Integer getSerialNumber();

    /**
     * @return the effective date, null for no limit
     */
    Date getEffectDate();

    /**
     * @return the expiry date, null for no limit
     */
    Date getExpireDate();

    /**
     * Primitive boolean, so every row reports a definite enabled state; there is no value for
     * unknown.
     */
    boolean isEnabled();

    /**
     * @return whether a column holds a collection of values
     */
    boolean hasHasMulValue();
}
