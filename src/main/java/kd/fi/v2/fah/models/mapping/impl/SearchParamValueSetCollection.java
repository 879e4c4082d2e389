/*
 * A growable list of search parameter value sets that also serves as a value set collection. It
 * carries no metadata, so getMeta returns null, and toArray returns a typed array.
 */
package kd.fi.v2.fah.models.mapping.impl;

import java.util.ArrayList;
import java.util.Collection;

import kd.fi.v2.fah.models.mapping.ISearchParamValueSet;
import kd.fi.v2.fah.models.valueset.IBaseValueSetCollection;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

import org.jetbrains.annotations.NotNull;

public class SearchParamValueSetCollection extends ArrayList<ISearchParamValueSet> implements
        IBaseValueSetCollection<ISearchParamValueSet> {
    public SearchParamValueSetCollection(int initialCapacity) {
        super(initialCapacity);
    }

    public SearchParamValueSetCollection() {
    }

    public SearchParamValueSetCollection(@NotNull Collection<? extends ISearchParamValueSet> c) {
        super(c);
    }

    @Override
    public IValueSetMeta getMeta() {
        return null;
    }

    /**
     * Returns ISearchParamValueSet[] instead of Object[] by passing a zero-length typed array, so
     * ArrayList allocates one of the right size.
     */
    @Override
    public ISearchParamValueSet[] toArray() {
        return super.toArray(new ISearchParamValueSet[0]);
    }
}
