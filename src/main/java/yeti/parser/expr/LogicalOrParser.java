/*
 * Makes LOGICAL_OR this binary level's operator, and createExpression joins each left and right
 * operand into a LogicalOr.
 */
package yeti.parser.expr;

import yeti.parser.Symbol;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.expr.LogicalOr;

public class LogicalOrParser extends BinaryExpressionParser {
    public LogicalOrParser() {
        super(YetiSymbol.LOGICAL_OR);
    }

    protected IExpression createExpression(Symbol op, IExpression left, IExpression right) {
        return new LogicalOr(left, right);
    }

}
