/*
 * Parses prefix !, - and +: a leading operator is consumed, its operand is parsed by a recursive
 * call, and the result is wrapped, so -!a becomes Negate(Not(a)).
 */
package yeti.parser.expr;

import yeti.parser.Parser;
import yeti.parser.ParserException;
import yeti.parser.Symbol;
import yeti.parser.SymbolScanner;
import yeti.parser.YetiSymbol;
import yeti.vm.Script;
import yeti.vm.expr.Negate;
import yeti.vm.expr.Not;
import yeti.vm.expr.Plus;

public class PrefixParser extends UnaryExpressionParser {
    public PrefixParser() {
        super(YetiSymbol.NOT, YetiSymbol.MINUS, YetiSymbol.PLUS);
    }

    /**
     * Always returns true, being the only parser of its level. Operators nest, so !!a and - -a
     * work.
     */
    protected boolean parse(LocalContext ctx, SymbolScanner scanner, Script script) throws ParserException {
        if (ops.contains(scanner.sym)) {
            Symbol op = scanner.sym;
            // Moves past the operator first, so the recursive call starts at the operand.
            scanner.scan();
            parse(ctx, scanner, script);
            // When the operand yields no expression, nothing is wrapped and ctx.expr stays null.
            if (ctx.expr != null) {
                if (op == YetiSymbol.NOT)
                    ctx.expr = new Not(ctx.expr);
                else if (op == YetiSymbol.MINUS)
                    ctx.expr = new Negate(ctx.expr);
                else
                    ctx.expr = new Plus(ctx.expr);
            }
        } else {
            // Without an operator, Parser.parseExpression parses the operand, given this parser's
            // class.
            Parser.parseExpression(getClass(), scanner, script, ctx);
        }
        return true;
    }
}
