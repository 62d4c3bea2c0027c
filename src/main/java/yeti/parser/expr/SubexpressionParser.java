/*
 * Parses a parenthesized expression as a term, delivering its content into the caller's context;
 * empty parentheses produce an empty List.
 */
package yeti.parser.expr;

import yeti.parser.ISourcePosition;
import yeti.parser.Parser;
import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.List;

public class SubexpressionParser extends UnaryExpressionParser implements ITermParser {
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (scanner.sym != YetiSymbol.LEFT_PAREN)
            return false;

        ISourcePosition pos = scanner.lastPosition();
        scanner.scan();
        if (scanner.sym == YetiSymbol.RIGHT_PAREN)
            ctx.addElement(new List(), pos);
        else {
            // Any expression kind may appear inside, comma lists included; a missing closing
            // parenthesis is reported at the opening one's position.
            Parser.parseAnyExpression(scanner, script, ctx);
            if (scanner.sym != YetiSymbol.RIGHT_PAREN)
                throw new ParserException(pos, ParserException.ERROR_UNEXPECTED_SYMBOL, "Expecting )");
        }

        scanner.scan();
        return true;
    }
}
