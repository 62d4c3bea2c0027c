package yeti.parser;

import java.util.HashMap;

/**
 * Abstraction of all characters into symbols. The SymbolScanner is the main implementation of the Scanner.
 * programmers should only need to interface with the methods provided by this class.
 */
public class SymbolScanner
{
    /** the last known position of the SymbolScanner.... */
    private SourcePosition lastPosition;
    /** The current symbol;   */
    public Symbol sym;

    /** A map of values, used to store values associated with a symbol   */
    private HashMap<Symbol,Object> values;

    /** the character scanner  */
    private CharacterScanner scanner;

    /**
     * Constructor
     *
     * @param source the source to scan
     * @throws ParserException if there is a problem with the parser or the scanning
     */
    public SymbolScanner(String source) throws ParserException
    {
        values=new HashMap<Symbol, Object>();
        scanner=new CharacterScanner(source);
        // Primes the first symbol so sym is valid right after construction. An empty or
        // all-whitespace source gives EOF.
        scan();
    }

    /**
     * Forces the scanner to scan the next symbol and return it. The current symbol can also be found by
     * accessing the public object variable sym.
     * 
     * @return the newly scanned symbol
     * @throws ParserException if there is a problem with the parser or the scanning
     */
    public Symbol scan() throws ParserException
    {
        // Values from the previous symbol are dropped here, so read getValue before advancing.
        values.clear();
        while(Character.isWhitespace(scanner.ch) && scanner.ch!=CharacterScanner.EOF)
        {
            scanner.scan();
        }

        // Taken after whitespace, so positions point at the symbol's first character.
        lastPosition=scanner.lastPosition();
        if(scanner.ch==CharacterScanner.EOF)
        {
            sym=YetiSymbol.EOF;
            return sym;
        }

        // Plugins are tried in Yeti's registration order and the first to recognize wins.
        // getPlugins returns null for an unregistered class, so IScannable has to be registered.
        for(IScannable plugin : Yeti.getPlugins(IScannable.class))
        {
            sym=plugin.scan(scanner,this);
            if(sym!=YetiSymbol.NOT_RECOGNIZED)
                break;
            // A failed plugin may have consumed characters; rewinding lets the next one start at
            // the same character.
            lastPosition.restore();
        }

        if(sym==YetiSymbol.NOT_RECOGNIZED)
        {
            // Rewinds so the message shows the character that started the unrecognized symbol.
            lastPosition.restore();
            throw new ParserException(lastPosition,ParserException.ERROR_UNEXPECTED_CHARACTER,"Unexpected character '"+(char)scanner.ch+"'");
        }
        
        return sym;
    }

    /**
     * Called by a scanner class to set a particular value associated with the current symbol.
     * For example, if scanning a symbol with a value of 5, a Scannable plugin class would
     * call:
     * <code>
     * symbolScanner.setValue(YetiSymbol.LONG,5L);
     * </code>
     * Values are cleared at the start of every scan.
     *
     * @param sym the relevant symbol
     * @param value the value to associate with the symbol
     */
    public void setValue(Symbol sym,Object value)
    {
        values.put(sym,value);
    }

    /**
     * The accessor to acquire a value that has been set to a symbol. For example, to retrieve the value
     * of a LONG symbol, you would call:
     * <code>
     * long val = (long) symbolScanner.getValue(YetiSymbol.LONG);
     * </code>
     *
     * @param sym the symbol. most the same as the current symbol, but not technically required to be this way...
     * @param <T> a generic T
     * @return the result (which may be null)
     */
    @SuppressWarnings({"unchecked"})
    public <T> T getValue(Symbol sym)
    {
        return (T)values.get(sym);
    }

    /**
     * @return the last position that the scanner saw before scanning the current symbol. Useful for storing
     * positions so that errors can be generated right.
     */
    public ISourcePosition lastPosition()
    {
        return new SymbolPosition(lastPosition,this);
    }
}
