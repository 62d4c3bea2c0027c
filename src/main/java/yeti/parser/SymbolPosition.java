package yeti.parser;

/**
 * Position of a symbol: restoring it rewinds to the symbol's first character and scans the symbol
 * again, so the scanner's current symbol and its value are back.
 */
public class SymbolPosition implements ISourcePosition
{
    private SourcePosition pos;
    private SymbolScanner scanner;

    public SymbolPosition(SourcePosition pos,SymbolScanner scanner)
    {
        this.pos=pos;
        this.scanner=scanner;
    }

    @Override
    public void restore() throws ParserException
    {
        pos.restore();
        scanner.scan();
    }

    @Override
    public String toString()
    {
        return pos.toString();
    }
}
