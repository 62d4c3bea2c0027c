package yeti.parser;

/**
 * A recorded point in the source, used for backtracking and for error messages
 */
public interface ISourcePosition
{
    /**
     * Rewinds the scanner to this position
     *
     * @throws ParserException if scanning again fails
     */
    void restore() throws ParserException;
}
