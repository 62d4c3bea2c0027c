/*
 * Turns an IDENTIFIER token into a VariableAccess on that name, reading the name before scan()
 * moves on; any other symbol returns false and leaves the scanner untouched.
 */
package yeti.parser.expr;

import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.VariableAccess;

public class IdentifierParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (scanner.sym != YetiSymbol.IDENTIFIER)
            return false;

        String ident = (String) scanner.getValue(YetiSymbol.IDENTIFIER);
        scanner.scan();
        ctx.expr = new VariableAccess(ident);
        return true;
    }
}
