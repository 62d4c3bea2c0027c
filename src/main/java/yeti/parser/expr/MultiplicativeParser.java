/*
 * Builds product, quotient and remainder nodes for the shared binary loop: STAR gives Multiply,
 * SLASH gives Divide, and any other registered symbol, here only PERCENT, gives Remainder.
 */
package yeti.parser.expr;

import yeti.parser.Symbol;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.expr.Divide;
import yeti.vm.expr.Multiply;
import yeti.vm.expr.Remainder;

public class MultiplicativeParser extends BinaryExpressionParser {
    public MultiplicativeParser() {
        super(YetiSymbol.STAR, YetiSymbol.SLASH, YetiSymbol.PERCENT);
    }

    protected IExpression createExpression(Symbol op, IExpression left, IExpression right) {
        return (op == YetiSymbol.STAR) ? new Multiply(left, right) : ((op == YetiSymbol.SLASH) ? new Divide(left, right) : (IExpression) new Remainder(left, right));
    }

}
