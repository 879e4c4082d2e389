/*
 * A value set that also exposes an organization ID and a query date.
 */
package kd.fi.v2.fah.models.mapping;

import java.util.Date;

import kd.fi.v2.fah.models.valueset.IBaseValueSet;

public interface ISearchParamValueSet extends IBaseValueSet {
    Long getOrgId();
    Date getQueryDate();
}
