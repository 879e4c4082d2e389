package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

/**
 * A condition of the voucher template: either a structured filter built in a filter grid
 * (FilterCondition) or a formula written by hand (Expression), or both.
 */
@DataEntityTypeAttribute(name = "VchTplExpression")
public class VchTplExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;

    private String expression;

    /**
     * The structured filter; callers flatten it into the expression with buildFullFormula and then
     * clear it.
     */
    @ComplexPropertyAttribute(name = "FilterCondition")
    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    @SimplePropertyAttribute(name = "Expression")
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * The whole condition as one formula over the fields of the given entity: the structured filter
     * turned into a formula, joined with AND to the written expression when there is one. Without a
     * structured filter this is the written expression itself (possibly blank).
     */
    public String buildFullFormula(MainEntityType entityType) {
        String filterFormula = null;
        // The entity type is only used when there is a structured filter.
        if (filterCondition != null) {
            FilterBuilder builder = new FilterBuilder(entityType, filterCondition);
            builder.buildFilter();
            filterFormula = builder.getFilterObject().getFullFormula();
        }
        // A filter that builds to a blank formula counts as no filter, and the written expression
        // is returned as it stands, even when null.
        if (StringUtils.isBlank(filterFormula)) {
            return expression;
        }
        if (StringUtils.isBlank(expression)) {
            return filterFormula;
        }
        // Both parts are wrapped in parentheses so that an OR inside either one keeps its meaning.
        // For example, filter "a = 1 OR b = 2" and expression "c > 0" give "(a = 1 OR b = 2) AND
        // (c > 0)".
        return "(" + filterFormula + ") AND (" + expression + ")";
    }
}
