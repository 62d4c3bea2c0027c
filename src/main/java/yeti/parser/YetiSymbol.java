/*
 * Holds the Symbol instances that scanners return and parsers compare with ==, since Symbol has no
 * equals.
 */
package yeti.parser;

/**
 * The symbols of the Yeti language. Yeti registers the keywords and character sequences that
 * produce them.
 */
public final class YetiSymbol
{
    /**
     * Marks the end of input; CompoundStatementParser reports a missing } when it meets it inside
     * a block.
     */
    public static final Symbol EOF=new Symbol("EOF");
    /**
     * Returned by an IScannable that does not apply, so the caller rewinds; it is never a symbol
     * of the source.
     */
    public static final Symbol NOT_RECOGNIZED=new Symbol("NOT_RECOGNIZED");

    /**
     * Symbols whose text varies; the scanner keeps their value apart from the symbol.
     */
    public static final Symbol IDENTIFIER=new Symbol("IDENTIFIER");
    public static final Symbol LONG_NUMBER=new Symbol("LONG_NUMBER");
    public static final Symbol DOUBLE_NUMBER=new Symbol("DOUBLE_NUMBER");
    public static final Symbol STRING=new Symbol("STRING");

    /**
     * The names here and below are the source text, and are only shown in messages.
     */
    public static final Symbol TRUE=new Symbol("true");
    public static final Symbol FALSE=new Symbol("false");
    public static final Symbol NULL=new Symbol("null");

    public static final Symbol LEFT_PAREN=new Symbol("(");
    public static final Symbol RIGHT_PAREN=new Symbol(")");
    public static final Symbol LEFT_BRACKET=new Symbol("[");
    public static final Symbol RIGHT_BRACKET=new Symbol("]");
    public static final Symbol LEFT_BRACE=new Symbol("{");
    /**
     * A single symbol that opens an exclusive block; it and { are closed by the same RIGHT_BRACE.
     */
    public static final Symbol LEFT_QUESTION_BRACE=new Symbol("?{");
    public static final Symbol RIGHT_BRACE=new Symbol("}");
    public static final Symbol COMMA=new Symbol(",");
    public static final Symbol SEMICOLON=new Symbol(";");
    public static final Symbol PERIOD=new Symbol(".");

    /**
     * =, == and =~ are three distinct symbols.
     */
    public static final Symbol ASSIGN=new Symbol("=");
    public static final Symbol EQUALS=new Symbol("==");
    public static final Symbol MATCH=new Symbol("=~");
    public static final Symbol NOT_EQUALS=new Symbol("!=");
    /**
     * PrefixParser also takes NOT, MINUS and PLUS as prefix operators.
     */
    public static final Symbol NOT=new Symbol("!");
    public static final Symbol GREATER=new Symbol(">");
    public static final Symbol GREATER_OR_EQUAL=new Symbol(">=");
    public static final Symbol LESS=new Symbol("<");
    public static final Symbol LESS_OR_EQUAL=new Symbol("<=");
    /**
     * The operators of LogicalOrParser and LogicalAndParser.
     */
    public static final Symbol LOGICAL_OR=new Symbol("||");
    public static final Symbol LOGICAL_AND=new Symbol("&&");
    public static final Symbol PLUS=new Symbol("+");
    public static final Symbol MINUS=new Symbol("-");
    public static final Symbol SLASH=new Symbol("/");
    public static final Symbol STAR=new Symbol("*");
    public static final Symbol PERCENT=new Symbol("%");

    /**
     * Only constants; no instances.
     */
    private YetiSymbol()
    {
    }
}
