package yeti.parser;

/**
 * Implementation of ISourcePosition, based on values from a file
 */
public class SourcePosition implements ISourcePosition
{
    /**  The line   */
    public int line;
    /** The column  */
    public int column;

    /** The raw character position in the file   */
    int pos;
    /** The scanner that this position relates to  */
    CharacterScanner scanner;

    /**
     * Constructor
     *
     * @param line the line
     * @param column the column
     * @param pos the actual character position
     * @param scanner the source
     */
    SourcePosition(int line,int column,int pos,CharacterScanner scanner)
    {
        this.line=line;
        this.column=column;
        this.pos=pos;
        this.scanner=scanner;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void restore()
	{
		// Rewinds the character scanner so scanning resumes at this exact character. SymbolScanner
		// uses this to retry each plugin from the same start.
		scanner.setPosition(pos,line, column);
	}

	@Override
	public String toString()
	{
		return "line "+line+", column "+column;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o==null || o.getClass()!=getClass())
			return false;

		SourcePosition that=(SourcePosition)o;
		// Positions from different CharacterScanner instances never compare equal, even at
		// identical offsets.
		return this.line==that.line && this.column==that.column && this.pos==that.pos && this.scanner==that.scanner;
	}

}
