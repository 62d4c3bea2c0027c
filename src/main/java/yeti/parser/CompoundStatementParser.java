/*
 * Parses a brace block: returns false unless the current symbol is { or ?{, and otherwise reads
 * rules through the IRuleParser plugins into one CompoundStatement until the closing brace, then
 * adds the statement at the opening brace's position.
 */
package yeti.parser;

import yeti.vm.IDeclaration;
import yeti.vm.IRule;
import yeti.vm.IStatement;
import yeti.vm.Script;
import yeti.vm.stmt.CompoundStatement;

/**
 * Parses "{ rules }" and the exclusive "?{ rules }", which stops after the first rule that executes
 */
public class CompoundStatementParser implements ICompoundStatementParser
{
	@Override
	public boolean parse(SymbolScanner scanner, Script script, IContainer<IStatement> container) throws ParserException
	{
		if (scanner.sym != YetiSymbol.LEFT_BRACE && scanner.sym != YetiSymbol.LEFT_QUESTION_BRACE)
		{
			return false;
		}
		// Taken before scanning on, so the position points at the opening brace.
		ISourcePosition start = scanner.lastPosition();
		final CompoundStatement stmt = new CompoundStatement(null, null, scanner.sym == YetiSymbol.LEFT_QUESTION_BRACE);
		scanner.scan();
		// Rule parsers produce declarations; each one is cast to IRule, so a parser yielding
		// anything else fails with a ClassCastException.
		IContainer<IDeclaration> rules = new IContainer<IDeclaration>()
		{
			@Override
			public void addElement(IDeclaration element, ISourcePosition position) throws ParserException
			{
				stmt.addElement((IRule) element, position);
			}
		};
		while (scanner.sym != YetiSymbol.RIGHT_BRACE)
		{
			if (scanner.sym == YetiSymbol.EOF)
			{
				// Input ended before the block was closed.
				throw new ParserException(scanner.lastPosition(), ParserException.ERROR_MISSING_SYMBOL, "Missing }");
			}
			Parser.parseElement(Yeti.getPlugins(IRuleParser.class), scanner, script, rules);
		}
		// Consumes the closing brace.
		scanner.scan();
		container.addElement(stmt, start);
		return true;
	}
}
