package yeti.parser;

import yeti.vm.Script;

/**
 * Parser plugin for elements of type T
 *
 * @param <T> the type of element parsed
 */
public interface IParser<T>
{
    /**
     * @return false if this parser does not apply (the caller rewinds and tries the next one), true
     * once an element was added to the container
     */
    boolean parse(SymbolScanner scanner,Script script,IContainer<T> container) throws ParserException;
}
