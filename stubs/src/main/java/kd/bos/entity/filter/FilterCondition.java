// Stand-in for the host platform: a filter as a user builds it in a filter grid (rows of field,
// compare operator and value, joined by and/or).
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;

@DataEntityTypeAttribute(name = "FilterCondition")
public class FilterCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    @CollectionPropertyAttribute(name = "FilterRow", collectionItemPropertyType = SimpleFilterRow.class)
    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
