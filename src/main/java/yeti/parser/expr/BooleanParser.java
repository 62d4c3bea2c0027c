/*
 * Turns a TRUE or FALSE keyword into a Literal holding the matching Boolean; any other current
 * symbol returns false without consuming input, so another term parser can try.
 */
package yeti.parser.expr;

import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.Literal;

public class BooleanParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if ((scanner.sym != YetiSymbol.TRUE) && (scanner.sym != YetiSymbol.FALSE))
            return false;

        Boolean value = new Boolean(scanner.sym == YetiSymbol.TRUE);
        scanner.scan();
        ctx.expr = new Literal(value);
        return true;
    }
}
