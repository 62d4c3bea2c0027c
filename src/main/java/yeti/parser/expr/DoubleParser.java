/*
 * Turns a DOUBLE_NUMBER token into a Literal of the scanner's Double value, which is read before
 * scan() moves past the token; any other symbol returns false and consumes nothing.
 */
package yeti.parser.expr;

import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.Literal;

public class DoubleParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (scanner.sym != YetiSymbol.DOUBLE_NUMBER)
            return false;

        Double value = (Double) scanner.getValue(YetiSymbol.DOUBLE_NUMBER);
        scanner.scan();
        ctx.expr = new Literal(value);
        return true;
    }
}
