// Stand-in for the host platform: a built filter, as one formula.
package kd.bos.entity.filter;

public class FilterObject {
    private final String fullFormula;

    public FilterObject(String fullFormula) {
        this.fullFormula = fullFormula;
    }

    public String getFullFormula() {
        return fullFormula;
    }
}
