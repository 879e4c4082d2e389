// Stand-in for the host platform: reads formula text into an expression tree (see FormulaEngine).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UnaryExpr;

/**
 * Recursive descent parser. Binding, loosest first: OR, AND, NOT, comparisons, + - &amp;, * /, prefix
 * minus/plus. Keywords (AND, OR, NOT, LIKE, TRUE, FALSE) are not case sensitive.
 */
final class FormulaParser {

    private enum Kind {
        NUMBER, TEXT, NAME, SYMBOL, END
    }

    private static final class Token {
        final Kind kind;
        final String text;
        final int pos;

        Token(Kind kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    private static final String[] SYMBOLS = {"<=", ">=", "<>", "!=", "==", "&&", "||", "=", "<", ">", "+", "-", "*",
            "/", "&", "!", "(", ")", ","};

    private final String formula;
    private final List<Token> tokens = new ArrayList<>();
    private final Set<String> variables = new LinkedHashSet<>();
    private int index;

    FormulaParser(String formula) {
        this.formula = formula;
    }

    Expr parse() {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("The formula is empty");
        }
        tokenize();
        index = 0;
        variables.clear();
        Expr expr = parseOr();
        if (peek().kind != Kind.END) {
            throw error(peek(), "unexpected '" + peek().text + "'");
        }
        return expr;
    }

    String[] getVariables() {
        return variables.toArray(new String[0]);
    }

    // ---- tokens ----

    private void tokenize() {
        tokens.clear();
        int len = formula.length();
        int pos = 0;
        while (pos < len) {
            char c = formula.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '\'' || c == '"') {
                pos = readText(pos, c);
            } else if (Character.isDigit(c) || c == '.' && pos + 1 < len && Character.isDigit(formula.charAt(pos + 1))) {
                int start = pos;
                while (pos < len && Character.isDigit(formula.charAt(pos))) {
                    pos++;
                }
                if (pos < len && formula.charAt(pos) == '.') {
                    pos++;
                    while (pos < len && Character.isDigit(formula.charAt(pos))) {
                        pos++;
                    }
                }
                tokens.add(new Token(Kind.NUMBER, formula.substring(start, pos), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                pos = readName(pos);
            } else {
                String symbol = null;
                for (String s : SYMBOLS) {
                    if (formula.startsWith(s, pos)) {
                        symbol = s;
                        break;
                    }
                }
                if (symbol == null) {
                    throw new IllegalArgumentException(
                            "Formula syntax error at position " + (pos + 1) + ": unexpected '" + c + "' in: " + formula);
                }
                tokens.add(new Token(Kind.SYMBOL, symbol, pos));
                pos += symbol.length();
            }
        }
        tokens.add(new Token(Kind.END, "end of formula", len));
    }

    /** Quoted text; the quote character written twice stands for itself. */
    private int readText(int start, char quote) {
        StringBuilder sb = new StringBuilder();
        int pos = start + 1;
        int len = formula.length();
        while (pos < len) {
            char c = formula.charAt(pos);
            if (c == quote) {
                if (pos + 1 < len && formula.charAt(pos + 1) == quote) {
                    sb.append(quote);
                    pos += 2;
                    continue;
                }
                tokens.add(new Token(Kind.TEXT, sb.toString(), start));
                return pos + 1;
            }
            sb.append(c);
            pos++;
        }
        throw new IllegalArgumentException(
                "Formula syntax error at position " + (start + 1) + ": text is not closed in: " + formula);
    }

    /** A name, or a dotted path of names such as entryentity.material.number. */
    private int readName(int start) {
        int len = formula.length();
        int pos = start + 1;
        while (true) {
            while (pos < len && Character.isJavaIdentifierPart(formula.charAt(pos))) {
                pos++;
            }
            if (pos + 1 < len && formula.charAt(pos) == '.' && Character.isJavaIdentifierPart(formula.charAt(pos + 1))) {
                pos++;
            } else {
                break;
            }
        }
        tokens.add(new Token(Kind.NAME, formula.substring(start, pos), start));
        return pos;
    }

    private Token peek() {
        return tokens.get(index);
    }

    private Token next() {
        return tokens.get(index++);
    }

    private boolean isSymbol(String... symbols) {
        Token t = peek();
        if (t.kind != Kind.SYMBOL) {
            return false;
        }
        for (String s : symbols) {
            if (s.equals(t.text)) {
                return true;
            }
        }
        return false;
    }

    private boolean isKeyword(String keyword) {
        Token t = peek();
        return t.kind == Kind.NAME && keyword.equalsIgnoreCase(t.text);
    }

    private void expect(String symbol) {
        if (!isSymbol(symbol)) {
            throw error(peek(), "'" + symbol + "' expected but found '" + peek().text + "'");
        }
        index++;
    }

    private IllegalArgumentException error(Token at, String message) {
        return new IllegalArgumentException(
                "Formula syntax error at position " + (at.pos + 1) + ": " + message + " in: " + formula);
    }

    // ---- grammar ----

    private Expr parseOr() {
        Expr left = parseAnd();
        while (isKeyword("OR") || isSymbol("||")) {
            index++;
            left = new BinaryExpr(left, Operator.OR, parseAnd());
        }
        return left;
    }

    private Expr parseAnd() {
        Expr left = parseNot();
        while (isKeyword("AND") || isSymbol("&&")) {
            index++;
            left = new BinaryExpr(left, Operator.AND, parseNot());
        }
        return left;
    }

    private Expr parseNot() {
        if (isKeyword("NOT") || isSymbol("!")) {
            index++;
            return new UnaryExpr(Operator.NOT, parseNot());
        }
        return parseComparison();
    }

    private Expr parseComparison() {
        Expr left = parseAdditive();
        while (true) {
            Operator op;
            if (isSymbol("=", "==")) {
                op = Operator.EQ;
            } else if (isSymbol("<>", "!=")) {
                op = Operator.NE;
            } else if (isSymbol(">")) {
                op = Operator.GT;
            } else if (isSymbol(">=")) {
                op = Operator.GE;
            } else if (isSymbol("<")) {
                op = Operator.LT;
            } else if (isSymbol("<=")) {
                op = Operator.LE;
            } else if (isKeyword("LIKE")) {
                op = Operator.LIKE;
            } else {
                return left;
            }
            index++;
            left = new BinaryExpr(left, op, parseAdditive());
        }
    }

    private Expr parseAdditive() {
        Expr left = parseMultiplicative();
        while (isSymbol("+", "-", "&")) {
            String s = next().text;
            Operator op = "+".equals(s) ? Operator.PLUS : "-".equals(s) ? Operator.MINUS : Operator.CONCAT;
            left = new BinaryExpr(left, op, parseMultiplicative());
        }
        return left;
    }

    private Expr parseMultiplicative() {
        Expr left = parseUnary();
        while (isSymbol("*", "/")) {
            Operator op = "*".equals(next().text) ? Operator.MULTIPLY : Operator.DIVIDE;
            left = new BinaryExpr(left, op, parseUnary());
        }
        return left;
    }

    private Expr parseUnary() {
        if (isSymbol("-", "+")) {
            boolean minus = "-".equals(next().text);
            // A sign written straight before a number is part of the number.
            if (peek().kind == Kind.NUMBER) {
                BigDecimal value = new BigDecimal(next().text);
                return new Literal(minus ? value.negate() : value);
            }
            return new UnaryExpr(minus ? Operator.NEGATE : Operator.POSITIVE, parseUnary());
        }
        return parsePrimary();
    }

    private Expr parsePrimary() {
        Token t = next();
        switch (t.kind) {
            case NUMBER:
                return new Literal(new BigDecimal(t.text));
            case TEXT:
                return new Literal(t.text);
            case NAME:
                if (isSymbol("(")) {
                    index++;
                    List<Expr> params = new ArrayList<>();
                    if (!isSymbol(")")) {
                        params.add(parseOr());
                        while (isSymbol(",")) {
                            index++;
                            params.add(parseOr());
                        }
                    }
                    expect(")");
                    return new FunCall(t.text, params.toArray(new Expr[0]));
                }
                if ("TRUE".equalsIgnoreCase(t.text)) {
                    return new Literal(Boolean.TRUE);
                }
                if ("FALSE".equalsIgnoreCase(t.text)) {
                    return new Literal(Boolean.FALSE);
                }
                if (isReserved(t.text)) {
                    throw error(t, "unexpected '" + t.text + "'");
                }
                variables.add(t.text);
                return new CompoundId(t.text);
            case SYMBOL:
                if ("(".equals(t.text)) {
                    Expr inner = parseOr();
                    expect(")");
                    return new Paren(inner);
                }
                throw error(t, "unexpected '" + t.text + "'");
            default:
                throw error(t, "the formula ends too early");
        }
    }

    private static boolean isReserved(String name) {
        return "AND".equalsIgnoreCase(name) || "OR".equalsIgnoreCase(name) || "NOT".equalsIgnoreCase(name)
                || "LIKE".equalsIgnoreCase(name);
    }
}
