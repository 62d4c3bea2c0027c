/*
 * Turns a LONG_NUMBER token into a Literal of the scanner's Long value, read before scan()
 * advances; with any other current symbol it returns false and consumes nothing.
 */
package yeti.parser.expr;

import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.Literal;

public class LongParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (scanner.sym != YetiSymbol.LONG_NUMBER)
            return false;

        Long value = (Long) scanner.getValue(YetiSymbol.LONG_NUMBER);
        scanner.scan();
        ctx.expr = new Literal(value);
        return true;
    }
}
