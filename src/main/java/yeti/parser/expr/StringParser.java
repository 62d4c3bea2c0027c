/*
 * Turns a STRING token into a Literal holding the scanner's String value, read before scan()
 * advances; any other current symbol returns false and consumes nothing.
 */
package yeti.parser.expr;

import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.Literal;

public class StringParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (scanner.sym != YetiSymbol.STRING)
            return false;

        String string = (String) scanner.getValue(YetiSymbol.STRING);
        scanner.scan();
        ctx.expr = new Literal(string);
        return true;
    }
}
