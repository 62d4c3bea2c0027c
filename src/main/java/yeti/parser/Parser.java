package yeti.parser;

import yeti.vm.IExpression;
import yeti.vm.IStatement;
import yeti.vm.Script;

/**
 * This parser does nothing, other than leave the functionality of parsing code to the actual plugins.
 * At this time, parser pays very little attention to what it is parsing - it doesn't matter
 */
public class Parser
{
	private SymbolScanner scanner; // the scanner to use

	public Parser(String source) throws ParserException
	{
		super();
		scanner = new SymbolScanner(source);
	}

	/**
	 * Parse the whole thing and be done with it
	 * 
	 * @return the parsed script
	 * @throws ParserException
	 */
	public Script parse() throws ParserException
	{
		Script script = new Script();
		parse(script);
		return script;
	}

	/**
	 * Parse using the given script as container
	 * 
	 * @param script
	 *            the script to parse
	 * @throws ParserException
	 */
	public void parse(Script script) throws ParserException
	{
		// top level declarations come from the plugins
		Iterable<IDeclarationParser> declarations = Yeti.getPlugins(IDeclarationParser.class);
		// Every pass must consume at least one symbol or throw; otherwise this loop never ends.
		while (scanner.sym != YetiSymbol.EOF)
		{
			parseElement(declarations, scanner, script, script);
		}
		// Runs once, only after the whole source has parsed without error.
		script.postProcessAfterParsing();
	}

	/**
	 * Parses something using the given parsers
	 * 
	 * @param parsers
	 *            the list of parsers to use in order to parse the element
	 * @param scanner
	 *            the source of symbols
	 * @param script
	 *            the context of the parser - available to plugins for deeper inspection
	 * @param container
	 *            the container of what is being parsed to
	 * @throws ParserException
	 *             if no parser accepts the element
	 */
	public static <T> void parseElement(Iterable<? extends IParser<T>> parsers, SymbolScanner scanner, Script script,
			IContainer<T> container) throws ParserException
	{
		// Taken before any parser runs. Each declined parser is rewound to here, and the error
		// reports this spot.
		ISourcePosition position = scanner.lastPosition();
		for (IParser<T> parser : parsers)
		{

			// Plugin order is priority: the first parser returning true wins and the rest are
			// skipped.
			boolean parsed = parser.parse(scanner, script, container);
			if (parsed)
			{
				return;
			}
			// A parser that returns false may already have consumed symbols. Restoring puts the
			// next parser back on the same start.
			position.restore(); // undo any waste and go at the next parser
		}
		/**
		 * @todo instead of simply going forward with no memory we could keep a record of points in between and go to
		 *       the one that advanced me forward the most
		 */
		throw new ParserException(position, ParserException.ERROR_UNEXPECTED_SYMBOL,
				"Unexpected symbol " + scanner.sym);
	}

	public static void parseStatement(Class<? extends IStatementParser> filter, SymbolScanner scanner, Script script,
			IContainer<IStatement> container) throws ParserException
	{
		// Only plugins of the filter type are tried, e.g. compound statement parsers.
		parseElement(Yeti.getPlugins(filter), scanner, script, container);
	}

	public static void parseStatement(SymbolScanner scanner, Script script, IContainer<IStatement> container)
			throws ParserException
	{
		parseElement(Yeti.getPlugins(IStatementParser.class), scanner, script, container);
	}

	/**
	 * Parses an expressions, progressing up in priority/precedence
	 * 
	 * @param currentLevel
	 *            the current level, or null to start at the first level
	 * @param scanner
	 *            the symbol scanner
	 * @param script
	 *            the script to parse
	 * @param container
	 *            the container of the parsed expression
	 * @throws ParserException
	 *             if the level is not registered or the expression cannot be parsed
	 */
	public static void parseExpression(Class<? extends IExpressionParser> currentLevel, SymbolScanner scanner,
			Script script, IContainer<IExpression> container) throws ParserException
	{
		int index = 0;
		if (currentLevel != null)
		{
			index = Yeti.getExpressionParserLevel(currentLevel);
			if (index < 0)
			{
				throw new ParserException(scanner.lastPosition(), ParserException.ERROR_INTERNAL_INCONSISTENCY,
						"Current level " + currentLevel + " not registered!");
			}
			// Parsing continues at the level after currentLevel: if it sits at 2, the level-3
			// parsers are used.
			index++;
		}
		// Levels start at 0, so a null currentLevel starts from the first one.
		Class<? extends IExpressionParser> newLevel = Yeti.getExpressionParser(index, scanner.lastPosition());
		Iterable<? extends IExpressionParser> parsers = Yeti.getPlugins(newLevel);
		parseElement(parsers, scanner, script, container);
	}

	/**
	 * 
	 * @param scanner
	 * @param script
	 * @param container
	 * @throws ParserException
	 */
	public static void parseSingleExpression(SymbolScanner scanner, Script script, IContainer<IExpression> container)
			throws ParserException
	{
		// start at the first level of the tree - that is that works with single expressions
		parseExpression(Yeti.getSingleExpressionStart(), scanner, script, container);
	}

	/**
	 * 
	 * @param scanner
	 * @param script
	 * @param container
	 * @throws ParserException
	 */
	public static void parseAnyExpression(SymbolScanner scanner, Script script, IContainer<IExpression> container)
			throws ParserException
	{
		// start at the very first level of the tree - and let the script parser go all the way to the nodes of the
		// expression tree
		parseExpression(null, scanner, script, container);
	}
}
