/*
 * Parses a left-associative chain of operands joined by a subclass's operator symbols and hands
 * one combined expression to the caller's container. Each operand comes from
 * Parser.parseExpression keyed by the subclass, which feeds it into a LocalContext that folds it
 * into the running left side through createExpression. For a - b - c the result is
 * Subtract(Subtract(a, b), c).
 */
package yeti.parser.expr;

import java.util.HashSet;

import yeti.parser.IContainer;
import yeti.parser.IExpressionParser;
import yeti.parser.ISourcePosition;
import yeti.parser.Parser;
import yeti.parser.ParserException;
import yeti.parser.Symbol;
import yeti.parser.SymbolScanner;
import yeti.vm.IExpression;
import yeti.vm.Script;

public abstract class BinaryExpressionParser implements IExpressionParser {

    private class LocalContext implements IContainer<IExpression> {
        Symbol op;
        IExpression left;

        /**
         * The first operand becomes left unchanged; each later one is combined with left using the
         * operator recorded just before it was parsed.
         */
        public void addElement(IExpression element, ISourcePosition position) throws ParserException {
            if (left == null)
                left = element;
            else
                left = createExpression(op, left, element);
        }
    }

    private HashSet<Symbol> ops = new HashSet<Symbol>();

    public BinaryExpressionParser(Symbol... ops) {
        for (Symbol s : ops)
            this.ops.add(s);
    }

    protected abstract IExpression createExpression(Symbol op, IExpression left, IExpression right);

    public boolean parse(SymbolScanner scanner, Script script, IContainer<IExpression> container) throws ParserException {
        LocalContext context = new LocalContext();
        ISourcePosition pos = scanner.lastPosition();

        Parser.parseExpression(getClass(), scanner, script, context);
        // The loop stops at the first symbol outside ops and leaves it unconsumed for outer
        // parsers.
        while (ops.contains(scanner.sym)) {
            context.op = scanner.sym;
            scanner.scan();
            Parser.parseExpression(getClass(), scanner, script, context);
        }
        // Throws ERROR_INTERNAL_INCONSISTENCY at the start position when no operand was added.
        if (context.left == null)
            throw new ParserException(pos, ParserException.ERROR_INTERNAL_INCONSISTENCY, "Did not find expression of type " + getClass());
        container.addElement(context.left, pos);
        return true;
    }

}
