package yeti.parser;

/**
 * Parser of rules, at the top level and inside compound statements
 */
public interface IRuleParser extends IDeclarationParser
{
}
