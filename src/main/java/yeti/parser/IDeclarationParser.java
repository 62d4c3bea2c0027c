package yeti.parser;

import yeti.vm.IDeclaration;

/**
 * Parser of top level declarations
 */
public interface IDeclarationParser extends IParser<IDeclaration>
{
}
