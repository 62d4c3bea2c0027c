/*
 * Builds addition and subtraction nodes for the shared binary loop: PLUS yields Add and any other
 * registered operator, here only MINUS, yields Subtract.
 */
package yeti.parser.expr;

import yeti.parser.Symbol;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.expr.Add;
import yeti.vm.expr.Subtract;

public class AdditiveParser extends BinaryExpressionParser {
    public AdditiveParser() {
        super(YetiSymbol.PLUS, YetiSymbol.MINUS);
    }

    protected IExpression createExpression(Symbol op, IExpression left, IExpression right) {
        return (op == YetiSymbol.PLUS) ? new Add(left, right) : (IExpression) new Subtract(left, right);
    }

}
