package yeti.parser;

/**
 * A kind of symbol delivered by the scanners. Symbols are compared by identity; the name is only
 * shown in messages.
 */
public class Symbol
{
    private String name;

    public Symbol(String name)
    {
        this.name=name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
