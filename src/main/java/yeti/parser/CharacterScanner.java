package yeti.parser;

/**
 * Scans through a set of characters one by one
 * 
 */
public class CharacterScanner
{
	public static final int EOF = -1;
	int ch;
	int pos;
	int line;
	int column;
	int lastLine;
	int lastColumn;
	int lastPos;
	private String source;
	boolean justHitNewLine;

	/**
	 * Scans the character at pos first, then overwrites line and column, because scan moves them
	 * forward.
	 */
	int setPosition(int pos, int line, int column)
	{
		this.pos = pos;
		justHitNewLine = false;
		ch = scan(false);
		this.line = line;
		this.column = column;
		lastLine = line;
		lastColumn = column;
		return ch;
	}

	public int currentCharacter()
	{
		return ch;
	}

	public SourcePosition lastPosition()
	{
		return new SourcePosition(lastLine, lastColumn, lastPos, this);
	}

	public SourcePosition currentPosition()
	{
		return new SourcePosition(line, column, pos, this);
	}

	public CharacterScanner(String source)
	{
		this.source = source;
		pos = 0;
		line = 1;
		column = 0;
		ch = scan(false);
	}

	public int scan()
	{
		return scan(false);
	}

	/**
	 * Scans the next character
	 * 
	 * @param quoted
	 * @return the character scanned, or EOF if no character is available
	 */
	public int scan(boolean quoted)
	{
		// The line count advances on the scan after '\n', so the newline itself reports the line
		// it ends.
		if (justHitNewLine)
		{
			// we saw a new line - move to the start of the next line
			justHitNewLine = false;
			line++;
			column = 0;
		}
		lastPos = pos;
		lastColumn = column;
		lastLine = line;
		if (pos >= source.length())
		{
			ch = CharacterScanner.EOF;
			return ch;
		}
		ch = source.charAt(pos);
		// "\r\n" yields one '\n'. A lone '\r' is skipped, so "a\rb" yields 'a' then 'b', and a
		// final '\r' yields EOF.
		if (ch == '\r') // check for \r, \r\n and \n
		{
			pos++;
			if (pos >= source.length())
			{
				ch = CharacterScanner.EOF;
				return CharacterScanner.EOF;
			}
			ch = source.charAt(pos);
		}
		if (ch == '\n')
		{
			justHitNewLine = true;
		}
		else
		{
			column++;
		}
		pos++;
		// Columns are 1-based: the first character of a line has column 1.
		lastColumn = column;
		return ch;
	}
}
