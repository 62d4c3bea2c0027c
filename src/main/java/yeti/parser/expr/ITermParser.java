package yeti.parser.expr;

import yeti.parser.IExpressionParser;

/**
 * The last expression level: parentheses, identifiers and literals
 */
public interface ITermParser extends IExpressionParser {
}
