package yeti.parser;

/**
 * Definition of a set of characters, useful to determine if a character is a part of the set or not.
 * For Example <code>new CharacterSet("_abcdefg")</code> represents some identifier characters
 */
public class CharacterSet
{
	private String characters;

	public CharacterSet(String characters)
	{
		this.characters = characters;
	}

	/**
	 * @param ch
	 *            the character to check
	 * @return if the character is part of this set
	 */
	public boolean isMember(int ch)
	{
		return characters.indexOf((char) ch) >= 0;
	}

	public int size()
	{
		return characters.length();
	}
}
