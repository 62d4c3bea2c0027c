package yeti.parser;

import yeti.vm.IStatement;

/**
 * Parser of statements
 */
public interface IStatementParser extends IParser<IStatement>
{
}
