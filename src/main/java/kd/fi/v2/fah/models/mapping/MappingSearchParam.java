/*
 * Search parameters for mapping lookups: a single value set built on the given metadata, plus an
 * organization ID and a query date that stay null until their setters are called.
 */
package kd.fi.v2.fah.models.mapping;

import java.util.Arrays;
import java.util.Date;

import kd.fi.v2.fah.models.valueset.IValueSetMeta;

public class MappingSearchParam extends SimpleSingleValueSet implements ISearchParamValueSet {
    private Long orgId;
    private Date queryDate;

    /**
     * The metadata goes to SimpleSingleValueSet, which holds the values that toString prints.
     */
    public MappingSearchParam(IValueSetMeta meta) {
        super(meta);
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String toString() {
        return "MappingSearchParam{" +
                "values=" + Arrays.toString(super.getValues()) +
                "queryDate=" + queryDate +
                '}';
    }
}
