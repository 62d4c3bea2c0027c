/*
 * Makes LOGICAL_AND this binary level's operator, and createExpression joins each left and right
 * operand into a LogicalAnd.
 */
package yeti.parser.expr;

import yeti.parser.Symbol;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.expr.LogicalAnd;

public class LogicalAndParser extends BinaryExpressionParser {
    public LogicalAndParser() {
        super(YetiSymbol.LOGICAL_AND);
    }

    protected IExpression createExpression(Symbol op, IExpression left, IExpression right) {
        return new LogicalAnd(left, right);
    }

}
