package kd.fi.v2.fah.models.mapping;

import kd.fi.v2.fah.models.valueset.IDataValueSet;

/**
 * One input row of a value mapping; its key is the mapping row id.
 */
public interface IMapInput extends IDataValueSet<Long> {

    /**
     * @return the row status, see {@link kd.fi.v2.fah.constant.enums.StatusEnum}
     */
    String getStatus();

    /**
     * @return the org group (book) id, may be null
     */
    Long getOrgGroupId();
}
