/*
 * Parses a term followed by any run of member accesses and call argument lists, building the chain
 * left to right. The term comes from Parser.parseExpression keyed by this class into the inherited
 * context; each PERIOD then wraps it in MemberAccess and each LEFT_PAREN turns it into a
 * MethodCall. For a.b(x) the call's target is MemberAccess(a, "b"), provided that node is a
 * MethodReference; otherwise parsing fails.
 */
package yeti.parser.expr;

import yeti.parser.IContainer;
import yeti.parser.ISourcePosition;
import yeti.parser.Parser;
import yeti.parser.ParserException;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.IExpression;
import yeti.vm.Script;
import yeti.vm.expr.ListReference;
import yeti.vm.expr.MemberAccess;
import yeti.vm.expr.MethodCall;
import yeti.vm.expr.MethodReference;

public class PostfixParser extends UnaryExpressionParser {
    public PostfixParser() {
        super(YetiSymbol.PERIOD, YetiSymbol.LEFT_PAREN);
    }

    /**
     * Receives the argument expression parsed between the parentheses; each added element replaces
     * the previous one.
     */
    private class MethodContext implements IContainer<IExpression> {

        IExpression expr;

        public void addElement(IExpression element, ISourcePosition position) throws ParserException {
            expr = element;
        }
    }

    /**
     * Always returns true; when no term was found ctx.expr stays null and the calling parse throws
     * ERROR_INTERNAL_INCONSISTENCY.
     */
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        ISourcePosition pos = scanner.lastPosition();
        Parser.parseExpression(getClass(), scanner, script, ctx);
        while (ops.contains(scanner.sym)) {
            if (scanner.sym == YetiSymbol.PERIOD) {
                scanner.scan();
                if (scanner.sym != YetiSymbol.IDENTIFIER)
                    throw new ParserException(scanner.lastPosition(), ParserException.ERROR_UNEXPECTED_SYMBOL, "Expecting an identifier");
                ctx.expr = new MemberAccess(ctx.expr, (String) scanner.getValue(YetiSymbol.IDENTIFIER));
                scanner.scan();
            } else if (scanner.sym == YetiSymbol.LEFT_PAREN) {
                // A call is accepted only when the expression built so far is a MethodReference;
                // the error is reported at the term's start position.
                if (!(ctx.expr instanceof MethodReference))
                    throw new ParserException(pos, ParserException.ERROR_UNEXPECTED_SYMBOL, "Expecting a method name");

                scanner.scan();
                // Empty parentheses give a call with a zero-length argument array and skip
                // argument parsing.
                if (scanner.sym == YetiSymbol.RIGHT_PAREN) {
                    scanner.scan();
                    ctx.expr = new MethodCall((MethodReference) ctx.expr, new IExpression[0]);
                    continue;
                }

                MethodContext local = new MethodContext();
                scanner.lastPosition();
                Parser.parseAnyExpression(scanner, script, local);

                // A comma-separated argument list arrives as a ListReference whose expressions
                // become the arguments; any other result becomes the single argument.
                if (local.expr instanceof ListReference)
                    ctx.expr = new MethodCall((MethodReference) ctx.expr, ((ListReference) local.expr).expressions());
                else
                    ctx.expr = new MethodCall((MethodReference) ctx.expr, new IExpression[]{local.expr});

                if (scanner.sym != YetiSymbol.RIGHT_PAREN)
                    throw new ParserException(scanner.lastPosition(), ParserException.ERROR_UNEXPECTED_SYMBOL, "Expecting a )");
                scanner.scan();
            }
        }
        return true;
    }
}
