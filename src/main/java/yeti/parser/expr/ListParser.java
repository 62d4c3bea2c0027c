/*
 * Parses one or more comma-separated expressions and delivers them as a single expression. Each
 * element comes from Parser.parseExpression keyed by this class into a LocalContext that merges
 * it: a lone element passes through unchanged, a second wraps both in a List, and later ones are
 * appended if the accumulated value is a ListReference, otherwise wrapped again in a new List.
 */
package yeti.parser.expr;

import yeti.parser.IContainer;
import yeti.parser.IExpressionParser;
import yeti.parser.ISourcePosition;
import yeti.parser.Parser;
import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.Script;
import yeti.vm.expr.List;
import yeti.vm.expr.ListReference;

public class ListParser implements IExpressionParser {
    private class LocalContext implements IContainer<IExpression> {
        IExpression expr;

        public void addElement(IExpression element, ISourcePosition position) throws ParserException {
            if (expr == null)
                expr = element;
            else if (expr instanceof ListReference)      // append to the existing list instead of nesting
                ((ListReference) expr).add(element);
            else
                expr = new List(expr, element);
        }
    }

    public boolean parse(SymbolScanner scanner, Script script, IContainer<IExpression> container) throws ParserException {
        LocalContext ctx = new LocalContext();
        ISourcePosition pos = scanner.lastPosition();
        Parser.parseExpression(getClass(), scanner, script, ctx);
        // Only a COMMA continues the list; whatever symbol follows the last element stays
        // unconsumed for the caller.
        while (scanner.sym == YetiSymbol.COMMA) {
            scanner.scan();
            Parser.parseExpression(getClass(), scanner, script, ctx);
        }
        // Throws ERROR_INTERNAL_INCONSISTENCY at the start position when not even one element was added.
        if (ctx.expr == null)
            throw new ParserException(pos, ParserException.ERROR_INTERNAL_INCONSISTENCY, "Did not find expression of type " + getClass());
        container.addElement(ctx.expr, pos);
        return true;
    }

}
