/*
 * Turns a NULL keyword into a Literal of the NullValue singleton, consuming the keyword; any other
 * current symbol returns false so the next term parser gets a turn.
 */
package yeti.parser.expr;

import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.data.NullValue;
import yeti.vm.expr.Literal;

public class NullParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (scanner.sym != YetiSymbol.NULL)
            return false;

        scanner.scan();
        ctx.expr = new Literal(NullValue.singleton());
        return true;
    }
}
