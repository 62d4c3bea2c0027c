package yeti.parser;

/**
 * Parser of compound statements
 */
public interface ICompoundStatementParser extends IStatementParser
{
}
