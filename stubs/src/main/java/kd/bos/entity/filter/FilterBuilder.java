// Stand-in for the host platform: turns a filter-grid condition into a formula over the entity's
// fields, e.g. "billstatus = 'C' AND amount > 100".
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

/**
 * Call buildFilter before getFilterObject, which is null until then; rows join into one formula,
 * with non-numeric values quoted.
 */
public class FilterBuilder {
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        StringBuilder formula = new StringBuilder();
        String logic = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (logic != null) {
                formula.append(' ').append(logic.toUpperCase()).append(' ');
            }
            String value = row.getValue() == null ? "" : row.getValue();
            formula.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ')
                    .append(value.matches("-?\\d+(\\.\\d+)?") ? value : "'" + value.replace("'", "''") + "'");
            logic = row.getLogic() == null ? "and" : row.getLogic();
        }
        filterObject = new FilterObject(formula.toString());
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
