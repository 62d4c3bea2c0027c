/*
 * Parses a rule made of an optional condition expression in square brackets followed by one
 * statement, and adds the resulting Rule to the container at the position where the rule began.
 * Anonymous containers hand the parsed condition and statement back into the shared rule as each
 * sub-parser reports them. Returns true whenever it does not throw a ParserException.
 */
package yeti.parser;

import yeti.vm.IDeclaration;
import yeti.vm.IExpression;
import yeti.vm.IStatement;
import yeti.vm.Rule;
import yeti.vm.Script;

/**
 *  Parser for Rules
 */
public class RuleParser implements IRuleParser
{
    public RuleParser()
    {
    }

    public boolean parse(SymbolScanner scanner, final Script script, final IContainer<IDeclaration> container) throws ParserException
    {
        // Taken before any scanning so the rule is reported at its first symbol, not after the
        // condition.
        ISourcePosition start=scanner.lastPosition();

        // this is going to take a few steps

        // 1) see if it has a [ condition ]
        // 2) get the statement

        final Rule rule=new Rule(null,null);

        if(scanner.sym==YetiSymbol.LEFT_BRACKET)
        {
            scanner.scan(); // left bracket
            Parser.parseSingleExpression(scanner,script,new IContainer<IExpression>()
            {
                public void addElement(IExpression element, ISourcePosition position) throws ParserException
                {
                    rule.setCondition(element);
                }
            });
            if(scanner.sym!=YetiSymbol.RIGHT_BRACKET)
                throw new ParserException(scanner.lastPosition(),ParserException.ERROR_UNEXPECTED_SYMBOL,"Expecting a ], got:"+scanner.sym);
            scanner.scan(); // right bracket
        }

        Parser.parseStatement(scanner,script,new IContainer<IStatement>()
        {
            public void addElement(IStatement element,ISourcePosition position) throws ParserException
            {
                rule.setStatement(element);
            }
        });

        container.addElement(rule,start);

        return true;
    }

}
