// Stand-in for the host platform: two operands joined by an operator (arithmetic, comparison, AND/OR).
package kd.bos.formula.excel;

public class BinaryExpr extends Expr {
    private final Expr left;
    private final Operator operator;
    private final Expr right;

    public BinaryExpr(Expr left, Operator operator, Expr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expr getLeft() {
        return left;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    Object eval(EvalScope scope) {
        // AND / OR stop as soon as the left side decides the result.
        if (operator == Operator.AND) {
            return ExprValues.toBoolean(left.eval(scope)) && ExprValues.toBoolean(right.eval(scope));
        }
        if (operator == Operator.OR) {
            return ExprValues.toBoolean(left.eval(scope)) || ExprValues.toBoolean(right.eval(scope));
        }
        Object l = left.eval(scope);
        Object r = right.eval(scope);
        switch (operator) {
            case EQ:
                return ExprValues.isEqual(l, r);
            case NE:
                return !ExprValues.isEqual(l, r);
            case GT:
                return ExprValues.compare(l, r, c -> c > 0);
            case GE:
                return ExprValues.compare(l, r, c -> c >= 0);
            case LT:
                return ExprValues.compare(l, r, c -> c < 0);
            case LE:
                return ExprValues.compare(l, r, c -> c <= 0);
            case LIKE:
                return ExprValues.like(l, r);
            case PLUS:
                return ExprValues.add(l, r);
            case MINUS:
                return ExprValues.subtract(l, r);
            case CONCAT:
                return ExprValues.toText(l) + ExprValues.toText(r);
            case MULTIPLY:
                return ExprValues.multiply(l, r);
            case DIVIDE:
                return ExprValues.divide(l, r);
            default:
                throw new IllegalStateException("Not a binary operator: " + operator.name());
        }
    }

    @Override
    Expr[] children() {
        return new Expr[] {left, right};
    }

    @Override
    public String toString() {
        return left + " " + operator + " " + right;
    }
}
