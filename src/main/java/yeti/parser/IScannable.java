package yeti.parser;

/**
 * Scanner plugin: recognizes one kind of symbol at the current character
 */
public interface IScannable
{
    /**
     * @return the symbol scanned, or YetiSymbol.NOT_RECOGNIZED if this plugin does not apply (the
     * caller then rewinds)
     */
    Symbol scan(CharacterScanner characterScanner,SymbolScanner symbolScanner) throws ParserException;
}
