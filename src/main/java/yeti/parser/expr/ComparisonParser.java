/*
 * Maps the seven comparison and match symbols to their expression nodes for the shared binary
 * loop, so comparisons chain left to right: a < b == c becomes Equals(Less(a, b), c).
 */
package yeti.parser.expr;

import yeti.parser.Symbol;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.expr.BinaryExpression;
import yeti.vm.expr.Equals;
import yeti.vm.expr.Greater;
import yeti.vm.expr.GreaterOrEqual;
import yeti.vm.expr.Less;
import yeti.vm.expr.LessOrEqual;
import yeti.vm.expr.Matches;
import yeti.vm.expr.NotEquals;

public class ComparisonParser extends BinaryExpressionParser {
    public ComparisonParser() {
        super(YetiSymbol.EQUALS, YetiSymbol.NOT_EQUALS, YetiSymbol.LESS, YetiSymbol.LESS_OR_EQUAL, YetiSymbol.GREATER,
                YetiSymbol.GREATER_OR_EQUAL, YetiSymbol.MATCH);
    }

    /**
     * The base loop passes only symbols from the constructor's set, and each of those has its own
     * branch here; the final else covers a call made with any other symbol.
     */
    protected IExpression createExpression(Symbol op, IExpression left, IExpression right) {
        BinaryExpression expr;
        if (op == YetiSymbol.EQUALS)
            expr = new Equals(left, right);
        else if (op == YetiSymbol.NOT_EQUALS)
            expr = new NotEquals(left, right);
        else if (op == YetiSymbol.LESS)
            expr = new Less(left, right);
        else if (op == YetiSymbol.LESS_OR_EQUAL)
            expr = new LessOrEqual(left, right);
        else if (op == YetiSymbol.GREATER)
            expr = new Greater(left, right);
        else if (op == YetiSymbol.GREATER_OR_EQUAL)
            expr = new GreaterOrEqual(left, right);
        else if (op == YetiSymbol.MATCH)
            expr = new Matches(left, right);
        else
            throw new RuntimeException("Unexpected op: " + op);
        return expr;
    }
}
