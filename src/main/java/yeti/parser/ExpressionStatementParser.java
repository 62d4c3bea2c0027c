/*
 * Parses a statement that begins with a single expression and picks its form from the symbol that
 * follows. A ';' adds an Assignment with no target, and '=' assigns a second expression to the
 * first. LEFT_BRACE or LEFT_QUESTION_BRACE binds a compound statement to the expression. Any other
 * symbol is read as a type and an identifier that come before a compound statement. The two inner
 * classes collect what the nested parser calls add.
 */
package yeti.parser;

import java.util.HashSet;

import yeti.vm.IExpression;
import yeti.vm.IStatement;
import yeti.vm.Script;
import yeti.vm.expr.AssignableReference;
import yeti.vm.expr.IdentifierReference;
import yeti.vm.expr.TypeAccess;
import yeti.vm.expr.TypeReference;
import yeti.vm.stmt.Assignment;
import yeti.vm.stmt.CompoundStatement;

/**
 * Parses statements that start with an expression: plain expression statements, assignments, and compound
 * statements applied to an expression or to a typed identifier
 */
public class ExpressionStatementParser implements IStatementParser
{
	/**
	 * Keeps the first expression added in expr1 and each later one in expr2, so a third call would
	 * overwrite the second.
	 */
	private class ExprContext implements IContainer<IExpression>
	{
		IExpression expr1;
		IExpression expr2;

		@Override
		public void addElement(IExpression element, ISourcePosition position) throws ParserException
		{
			if (expr1 == null)
			{
				expr1 = element;
			}
			else
			{
				expr2 = element;
			}
		}
	}

	/**
	 * Holds the last statement added; the compound statement parsers must add a CompoundStatement,
	 * or the cast throws ClassCastException.
	 */
	private class StmtContext implements IContainer<IStatement>
	{
		CompoundStatement stmt;

		@Override
		public void addElement(IStatement element, ISourcePosition position) throws ParserException
		{
			stmt = (CompoundStatement) element;
		}
	}

	private HashSet<Symbol> closingSymbols = new HashSet<Symbol>(); // set of symbols that can end differently from ;

	protected ExpressionStatementParser()
	{
		super();
		closingSymbols.add(YetiSymbol.RIGHT_BRACE);
		closingSymbols.add(YetiSymbol.EOF);
	}

	@Override
	public boolean parse(SymbolScanner scanner, Script script, IContainer<IStatement> container) throws ParserException
	{
		ExprContext exprContext = new ExprContext();
		ISourcePosition start = scanner.lastPosition();
		Parser.parseSingleExpression(scanner, script, exprContext); // expression first
		if (scanner.sym == YetiSymbol.SEMICOLON)
		{
			// plain expression statement
			scanner.scan();
			container.addElement(new Assignment(null, exprContext.expr1), start);
		}
		else if (scanner.sym == YetiSymbol.ASSIGN)
		{
			scanner.scan();
			Parser.parseSingleExpression(scanner, script, exprContext);
			if (scanner.sym != YetiSymbol.SEMICOLON)
			{
				throw new ParserException(scanner.lastPosition(), ParserException.ERROR_MISSING_SYMBOL, "Missing ;");
			}
			scanner.scan();
			container.addElement(new Assignment(exprContext.expr1, exprContext.expr2), start);
		}
		else if (scanner.sym != YetiSymbol.LEFT_BRACE && scanner.sym != YetiSymbol.LEFT_QUESTION_BRACE)
		{
			// Only a symbol other than ';' reaches this branch, so a right brace or the end of
			// input here always throws.
			if (closingSymbols.contains(scanner.sym))
			{
				if (scanner.sym != YetiSymbol.SEMICOLON)
				{
					throw new ParserException(scanner.lastPosition(), ParserException.ERROR_MISSING_SYMBOL,
							"Missing ;");
				}
			}
			else
			{
				// a type followed by an identifier, then a compound statement
				ISourcePosition start2 = scanner.lastPosition();
				// Any other symbol starts a second expression, so a type name followed by a
				// variable name lands in expr1 and expr2.
				Parser.parseSingleExpression(scanner, script, exprContext);
				if (!(exprContext.expr1 instanceof TypeReference))
				{
					throw new ParserException(start, ParserException.ERROR_INVALID_EXPRESSION_TYPE,
							"Expecting a type reference expression");
				}
				if (!(exprContext.expr2 instanceof IdentifierReference))
				{
					throw new ParserException(start2, ParserException.ERROR_INVALID_EXPRESSION_TYPE,
							"Expecting an identifier");
				}
				StmtContext stmtContext = new StmtContext();
				Parser.parseStatement(ICompoundStatementParser.class, scanner, script, stmtContext);
				stmtContext.stmt.setContext(new TypeAccess((TypeReference) exprContext.expr1,
						(IdentifierReference) exprContext.expr2));
				container.addElement(stmtContext.stmt, start);
			}
		}
		else
		{
			// compound statement applied to the expression
			if (!(exprContext.expr1 instanceof AssignableReference))
			{
				// Only an AssignableReference can take a compound statement directly, for example
				// a variable name followed by a brace.
				throw new ParserException(start, ParserException.ERROR_INVALID_EXPRESSION_TYPE,
						"Expecting an expression that may end up being anobject - a variable, a member, or a function call");
			}
			StmtContext stmtContext = new StmtContext();
			Parser.parseStatement(ICompoundStatementParser.class, scanner, script, stmtContext);
			stmtContext.stmt.setContext(exprContext.expr1);
			container.addElement(stmtContext.stmt, start);
		}
		// Every path that gets here has added one element, so this parser never declines. A
		// mismatch propagates as a ParserException instead of letting parseElement restore the
		// position and try another parser.
		return true;
	}
}
