package yeti.parser;

/**
 * Checked exception for the parser, thrown if anything goes wrong trying to parse stuff
 * 
 */
public class ParserException extends Exception
{
	/**
	 * Default exception when there's an unexpected symbol
	 */
	public static final int ERROR_UNEXPECTED_SYMBOL = 1;

	/**
	 * Element not supported
	 */
	public static final int ERROR_UNSUPPORTED_ELEMENT = 2;

	/**
	 * Unrecognized character
	 */
	public static final int ERROR_UNEXPECTED_CHARACTER = 3;

	/**
	 * Incomplete string - unable to recognize string since it's missing a closing <code>"</code>
	 */
	public static final int ERROR_INCOMPLETE_STRING = 4;

	/**
	 * Stack is messed up because one or more parsers consumed parsed when they should've stuck to a default behaviour
	 */
	public static final int ERROR_INTERNAL_INCONSISTENCY = 5;

	/**
	 * An expression being parsed does not provide a valid type of expression to use
	 */
	public static final int ERROR_INVALID_EXPRESSION_TYPE = 6;

	/**
	 * If something went missing forcing an exit
	 */
	public static final int ERROR_MISSING_SYMBOL = 7;

	/**
	 * Both constructors set this as the domain of the error.
	 */
	public static final String YETI_DOMAIN = "Yeti";

	/**
	 * default serial id. try to always keep a single exception class to minimize the amount of stuff that surrounds
	 * exceptions in the construction of the parsers.
	 */
	private static final long serialVersionUID = 5877795639635566588L;
	/**
	 * The position of the error - NOTE: The position provided by the ParserException signals the point where we last
	 * stopped, but it may not necessary have something to do with the error itself.
	 */
	private ISourcePosition position;
	/**
	 * Meant to hold one of the ERROR_ constants, 1 to 7. It is stored as given, unchecked.
	 */
	private int errorCode;
	private String errorDomain;

	/**
	 * The position is where scanning stopped, not necessarily where the error lies. It is stored
	 * as passed, null included.
	 */
	public ParserException(ISourcePosition position, int errorCode, String message)
	{
		super(message);
		this.position = position;
		this.errorCode = errorCode;
		errorDomain = YETI_DOMAIN; // default domain of Yeti exceptions
	}

	/**
	 * Same as above, and keeps the cause for the stack trace.
	 */
	public ParserException(ISourcePosition position, int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.position = position;
		this.errorCode = errorCode;
		errorDomain = YETI_DOMAIN; // default domain of Yeti exceptions
	}

	/**
	 * Null if null was passed in.
	 */
	public ISourcePosition getPosition()
	{
		return position;
	}

	/**
	 * Retrieves the error code
	 * 
	 * @return an integer identifying the error
	 */
	public int errorCode()
	{
		return errorCode;
	}

	/**
	 * Set only by the constructors, to YETI_DOMAIN.
	 */
	public String errorDomain()
	{
		return errorDomain;
	}
}
