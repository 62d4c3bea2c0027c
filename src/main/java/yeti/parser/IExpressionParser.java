package yeti.parser;

import yeti.vm.IExpression;

/**
 * Parser of an expression level
 */
public interface IExpressionParser extends IParser<IExpression>
{
}
