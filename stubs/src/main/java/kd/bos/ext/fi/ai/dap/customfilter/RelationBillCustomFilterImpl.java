// Stand-in for the host platform: the custom filter an installation may add when related bills are
// looked up; the stand-in has no custom filters.
package kd.bos.ext.fi.ai.dap.customfilter;

import kd.bos.orm.query.QFilter;

public class RelationBillCustomFilterImpl {
    public QFilter getRelationBillCustomFilter(String entity) {
        return null;
    }
}
