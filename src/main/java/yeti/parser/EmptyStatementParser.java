/*
 * Accepts a lone semicolon as an empty statement: it consumes the semicolon and adds nothing to
 * the container, and declines any other symbol.
 */
package yeti.parser;

import yeti.vm.IStatement;
import yeti.vm.Script;

public class EmptyStatementParser implements IStatementParser
{
	@Override
	public boolean parse(SymbolScanner scanner, Script script, IContainer<IStatement> container) throws ParserException
	{
		boolean supported = false;
		if (scanner.sym == YetiSymbol.SEMICOLON)
		{
			scanner.scan(); // move on to next possible statement
			supported = true;
		}
		return supported;
	}
}
