/*
 * Reads a word that starts with a letter or underscore and continues with letters, digits or
 * underscores. An exact match returns the registered keyword symbol; otherwise the text is stored
 * on the symbol scanner as an identifier value. When the current character can't start a word, it
 * returns NOT_RECOGNIZED and consumes nothing.
 */
package yeti.parser;

import java.util.HashMap;

/**
 * Scanner for identifiers and registered keywords
 * 
 */
public class KeywordScanner implements IScannable
{
	private HashMap<String, Symbol> keywords = new HashMap<String, Symbol>();
	private CharacterSet identifierStart;
	private CharacterSet identifierBody;

	public KeywordScanner()
	{
		super();
		identifierStart = new CharacterSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_");
		identifierBody = new CharacterSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");
		// Guards the literal sets: 26 + 26 letters + '_' gives 53, and adding 10 digits gives 63.
		if ((identifierStart.size() != 53) || (identifierBody.size() != 63))
		{
			throw new RuntimeException("Invalid character sets: " + identifierStart.size() + " and "
					+ identifierBody.size());
		}
	}

	void registerKeyword(String keyword, Symbol symbol)
	{
		// Registering the same keyword again replaces its earlier symbol.
		keywords.put(keyword, symbol);
	}

	@Override
	public Symbol scan(CharacterScanner characterScanner, SymbolScanner symbolScanner) throws ParserException
	{
		if (identifierStart.isMember(characterScanner.ch))
		{
			StringBuilder sb = new StringBuilder();
			sb.append((char) characterScanner.ch);
			// scan() advances and returns the new character, so the loop leaves the first non-word
			// character current for the next scanner.
			while (identifierBody.isMember(characterScanner.scan()))
			{
				sb.append((char) characterScanner.ch);
			}
			Symbol keyword = keywords.get(sb.toString());
			if (keyword != null)
			{
				return keyword;
			}
			// not a keyword, so it is an identifier
			symbolScanner.setValue(YetiSymbol.IDENTIFIER, sb.toString());
			return YetiSymbol.IDENTIFIER;
		}
		return YetiSymbol.NOT_RECOGNIZED;
	}
}
