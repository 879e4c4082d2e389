// Stand-in for the host platform: an operator of a formula; toString gives the text it is written as.
package kd.bos.formula.excel;

public enum Operator {
    OR("OR"),
    AND("AND"),
    NOT("!"),
    EQ("="),
    NE("<>"),
    GT(">"),
    GE(">="),
    LT("<"),
    LE("<="),
    LIKE("LIKE"),
    PLUS("+"),
    MINUS("-"),
    CONCAT("&"),
    MULTIPLY("*"),
    DIVIDE("/"),
    NEGATE("-"),
    POSITIVE("+");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
