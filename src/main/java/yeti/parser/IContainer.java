package yeti.parser;

/**
 * Receives the elements that a parser produces
 *
 * @param <T> the type of element
 */
public interface IContainer<T>
{
    void addElement(T element,ISourcePosition position) throws ParserException;
}
