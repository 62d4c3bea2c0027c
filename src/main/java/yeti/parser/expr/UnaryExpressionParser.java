/*
 * Base for parsers that produce one expression per call: a subclass's parse fills a LocalContext,
 * and the public parse checks that something was set before forwarding it, with the start
 * position, to the caller's container. A false result from the subclass is passed straight up,
 * letting the caller try other parsers.
 */
package yeti.parser.expr;

import java.util.HashSet;

import yeti.parser.IContainer;
import yeti.parser.IExpressionParser;
import yeti.parser.ISourcePosition;
import yeti.parser.ParserException;
import yeti.parser.Symbol;
import yeti.parser.SymbolScanner;
import yeti.vm.IExpression;
import yeti.vm.Script;

public abstract class UnaryExpressionParser implements IExpressionParser {

    /**
     * Term parsers here pass no symbols, leaving the set empty; PostfixParser uses it to decide
     * whether to keep looping.
     */
    protected HashSet<Symbol> ops = new HashSet<Symbol>();

    public UnaryExpressionParser(Symbol... ops) {
        for (Symbol s : ops)
            this.ops.add(s);
    }

    protected class LocalContext implements IContainer<IExpression> {
        protected Symbol op;
        protected IExpression expr;

        /**
         * Each added element replaces the stored one, so the last delivery wins.
         */
        public void addElement(IExpression element, ISourcePosition position) throws ParserException {
            expr = element;
        }
    }

    protected abstract boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException;

    public boolean parse(SymbolScanner scanner, Script script, IContainer<IExpression> container) throws ParserException {
        LocalContext ctx = new LocalContext();
        ISourcePosition pos = scanner.lastPosition();
        if (!parse(ctx, scanner, script))
            return false;
        // A parser that matched but set no expression is an ERROR_INTERNAL_INCONSISTENCY at the start position.
        if (ctx.expr == null)
            throw new ParserException(pos, ParserException.ERROR_INTERNAL_INCONSISTENCY, "Did not find expression of type " + getClass());
        container.addElement(ctx.expr, pos);
        return true;
    }


}
