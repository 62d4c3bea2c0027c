package yeti.parser;

import java.util.ArrayList;

import yeti.parser.expr.AdditiveParser;
import yeti.parser.expr.BooleanParser;
import yeti.parser.expr.ComparisonParser;
import yeti.parser.expr.DoubleParser;
import yeti.parser.expr.ITermParser;
import yeti.parser.expr.IdentifierParser;
import yeti.parser.expr.ListParser;
import yeti.parser.expr.LogicalAndParser;
import yeti.parser.expr.LogicalOrParser;
import yeti.parser.expr.LongParser;
import yeti.parser.expr.MultiplicativeParser;
import yeti.parser.expr.NullParser;
import yeti.parser.expr.PostfixParser;
import yeti.parser.expr.PrefixParser;
import yeti.parser.expr.StringParser;
import yeti.parser.expr.SubexpressionParser;

/**
 *  Registration for all of the plugins and parsing capabilities for Yeti
 */
@SuppressWarnings({"unchecked"})
public class Yeti
{
    // One entry per plugin class. getPlugins searches from the end, so a class registered twice is
    // found through its later entry, while registerPlugin adds to every matching entry.
    private static final ArrayList<Registration> registrations=new ArrayList<Registration>();
    // The index in this list is the expression level. After the static block: ListParser 0,
    // LogicalOrParser 1, LogicalAndParser 2, ComparisonParser 3, AdditiveParser 4,
    // MultiplicativeParser 5, PrefixParser 6, PostfixParser 7, ITermParser 8.
    private static final ArrayList<Class<? extends IExpressionParser>> expressionParsers=new ArrayList<Class<? extends IExpressionParser>>();

    // Single instances, so keywords and sequences registered later still reach the scanners
    // already in the IScannable plugin list.
    private static final KeywordScanner keywordScanner=new KeywordScanner();
    private static final SequenceScanner sequenceScanner=new SequenceScanner();

    static
    {
        // Must precede every scanner's registerPlugin; registering a plugin that matches no
        // registered class throws.
        registerPluginClass(IScannable.class);

        // Scanners run in this order and the first recognizer wins, so keywords are tried before
        // numbers, strings and operator sequences.
        registerPlugin(keywordScanner);
        registerKeyword("true",YetiSymbol.TRUE);
        registerKeyword("false",YetiSymbol.FALSE);
        registerKeyword("null",YetiSymbol.NULL);

        registerPlugin(new NumberScanner());
        registerPlugin(new StringScanner());

        registerPlugin(sequenceScanner);


        // Multi-character sequences share trie nodes with their single-character prefixes, so "="
        // and "==" can be registered in either order.
        registerCharacterSequence("(",YetiSymbol.LEFT_PAREN);
        registerCharacterSequence("[",YetiSymbol.LEFT_BRACKET);
        registerCharacterSequence("{",YetiSymbol.LEFT_BRACE);
        registerCharacterSequence("?{",YetiSymbol.LEFT_QUESTION_BRACE);
        registerCharacterSequence(")",YetiSymbol.RIGHT_PAREN);
        registerCharacterSequence("]",YetiSymbol.RIGHT_BRACKET);
        registerCharacterSequence("}",YetiSymbol.RIGHT_BRACE);
        registerCharacterSequence(",",YetiSymbol.COMMA);
        registerCharacterSequence(";",YetiSymbol.SEMICOLON);
        registerCharacterSequence(".",YetiSymbol.PERIOD);

        registerCharacterSequence("=",YetiSymbol.ASSIGN);
        registerCharacterSequence("==",YetiSymbol.EQUALS);
        registerCharacterSequence("=~",YetiSymbol.MATCH);
        registerCharacterSequence("!=",YetiSymbol.NOT_EQUALS);
        registerCharacterSequence("!",YetiSymbol.NOT);
        registerCharacterSequence(">",YetiSymbol.GREATER);
        registerCharacterSequence(">=",YetiSymbol.GREATER_OR_EQUAL);
        registerCharacterSequence("<",YetiSymbol.LESS);
        registerCharacterSequence("<=",YetiSymbol.LESS_OR_EQUAL);
        registerCharacterSequence("||",YetiSymbol.LOGICAL_OR);
        registerCharacterSequence("&&",YetiSymbol.LOGICAL_AND);

        registerCharacterSequence("+",YetiSymbol.PLUS);
        registerCharacterSequence("-",YetiSymbol.MINUS);
        registerCharacterSequence("/",YetiSymbol.SLASH);
        registerCharacterSequence("*",YetiSymbol.STAR);
        registerCharacterSequence("%",YetiSymbol.PERCENT);


        registerPluginClass(IDeclarationParser.class);
        registerPluginClass(IRuleParser.class);
        registerPluginClass(IStatementParser.class);
        registerPluginClass(ICompoundStatementParser.class);

        // registerExpressionType also registers the class as a plugin class, so it must come
        // before the matching registerPlugin.
        registerExpressionType(ListParser.class);
        registerPlugin(new ListParser());

        registerExpressionType(LogicalOrParser.class);
        registerPlugin(new LogicalOrParser());
        // At this point LogicalOrParser sits at index 1.
        setSingleExpressionStartClass(LogicalOrParser.class);

        registerExpressionType(LogicalAndParser.class);
        registerPlugin(new LogicalAndParser());
        
        registerExpressionType(ComparisonParser.class);
        registerPlugin(new ComparisonParser());
        


        registerExpressionType(AdditiveParser.class);
        registerPlugin(new AdditiveParser());

        registerExpressionType(MultiplicativeParser.class);
        registerPlugin(new MultiplicativeParser());

        registerExpressionType(PrefixParser.class);
        registerPlugin(new PrefixParser());

        registerExpressionType(PostfixParser.class);
        registerPlugin(new PostfixParser());

        // getPlugins(ITermParser.class) returns these term parsers in the order they are
        // registered here.
        registerExpressionType(ITermParser.class);
        registerPlugin(new SubexpressionParser());
        registerPlugin(new IdentifierParser());
        registerPlugin(new StringParser());
        registerPlugin(new LongParser());
        registerPlugin(new DoubleParser());
        registerPlugin(new BooleanParser());
        registerPlugin(new NullParser());

        // Each of these must implement one of the plugin classes registered above, or
        // registerPlugin throws.
        registerPlugin(new RuleParser());
        registerPlugin(new EmptyStatementParser());
        registerPlugin(new CompoundStatementParser());
        registerPlugin(new ExpressionStatementParser());

    }

    /**
     * <p>
     * Registers a plugin class (usually an interface) for later reference.
     * </p>
     * <p>
     * Plugins can only be registered for, and looked up by, a plugin class that has been registered here.
     * For example, to make the parser able to recognize various types of statements, you would call:
     * <code>
     * Yeti.registerPluginClass(IStatementParser.class);
     * </code>
     * and then register the plugin objects with registerPlugin.
     * </p>
     * 
     * @param pluginClass the plugin class to register
     */
    public static void registerPluginClass(Class<?> pluginClass)
    {
        registrations.add(new Registration(pluginClass));
    }

    /**
     * <p>
     * registers a plugin object for iterating or checking by the parser.
     * </p>
     *
     * @param plugin the actual object to be used. Should extend the class that the plugin registers for
     * @param before plugin classes this plugin should be inserted in front of; if none is found it is appended
     * @param <T> a generic type
     * @throws RuntimeException if the plugin class has not been registered.
     */
    public static <T>void registerPlugin(T plugin, Class<T>... before)
    {
        boolean registered=false;
        // A plugin is added to every registration whose class it implements, so one object can sit
        // in several lists.
        for(int t=registrations.size()-1;t>=0;t--)
        {
            Registration reg=registrations.get(t);
            // Matching uses isAssignableFrom here, but getPlugins needs the exact registered
            // class.
            if(!reg.pluginClass.isAssignableFrom(plugin.getClass()))
                continue;

            registered=true;
            if(before.length==0)
            {
                reg.plugins.add(plugin);
                continue;
            }

            boolean registeredThisTimeAround=false;
            for(int u=0;u<reg.plugins.size();u++)
            {
                Class<?> clazz=reg.plugins.get(u).getClass();

                for(int v=0;v<before.length;v++)
                {
                    // Compares the exact classes of existing plugins; a subclass of a listed class
                    // does not count. The plugin goes in front of the first match, and with no
                    // match it is appended.
                    if(clazz==before[v])
                    {
                        reg.plugins.add(u,plugin);
                        registeredThisTimeAround=true;
                        break;
                    }
                }
                if(registeredThisTimeAround)
                    break;
            }

            if(!registeredThisTimeAround)
                reg.plugins.add(plugin);

        }

        // Thrown only when the plugin implements no registered class at all.
        if(!registered)
            throw new RuntimeException("Could not register plugin "+plugin+": plugin class not registered!");
    }

    // Returns the live list, not a copy, so plugins added later show up in it. Returns null when
    // the class was never registered.
    public static <T> Iterable<T> getPlugins(Class<T> pluginClass)
    {
        for(int t=registrations.size()-1;t>=0;t--)
        {
            Registration reg=registrations.get(t);
            if(reg.pluginClass==pluginClass)
                return (ArrayList<T>)reg.plugins;
        }

        return null;
    }

    public static void registerKeyword(String keyword,Symbol symbol)
    {
        keywordScanner.registerKeyword(keyword,symbol);
    }

    public static void registerCharacterSequence(String sequence,Symbol symbol)
    {
        sequenceScanner.registerSequence(sequence,symbol);
    }

    // With before, the type goes ahead of the first listed entry and every later level shifts up
    // by one. Inserting X before AdditiveParser (level 4) makes X level 4 and AdditiveParser 5.
    public static void registerExpressionType(Class<? extends IExpressionParser> parserInterface,Class<? extends IExpressionParser>... before)
    {
        if(before.length!=0)
        {
            boolean added=false;
            for(int t=0;t<expressionParsers.size();t++)
            {
                Class<? extends IExpressionParser> old=expressionParsers.get(t);
                for(int u=0;u<before.length;u++)
                {
                    if(old==before[u])
                    {
                        expressionParsers.add(t,parserInterface);
                        added=true;
                        break;
                    }
                }
                if(added)
                    break;
            }
            if(!added)
                expressionParsers.add(parserInterface);
        }
        else
            expressionParsers.add(parserInterface);
        registerPluginClass(parserInterface);
    }

    public static int getExpressionParserLevel(Class<? extends IExpressionParser> parserClass)
    {
        // Returns -1 when the class is not registered as an expression type.
        return expressionParsers.indexOf(parserClass);
    }

    public static Class<? extends IExpressionParser> getExpressionParser(int level,ISourcePosition sourcePosition) throws ParserException
    {
        // Only levels past the end get a ParserException. A negative level reaches ArrayList.get,
        // which throws IndexOutOfBoundsException.
        if(level>=expressionParsers.size())
            throw new ParserException(sourcePosition,ParserException.ERROR_INTERNAL_INCONSISTENCY,"Level "+level+" not defined for expression parsing");
        return expressionParsers.get(level);
    }

    // Null until setSingleExpressionStartClass is called; the static block sets it to
    // LogicalOrParser.
    static Class<? extends IExpressionParser> singleExpressionStart;

    /**
     * Sets the expression parser class from the registered expression stack that single expressions
     * should start from.
     *
     * @param clazz the expression parser class to start single expressions with
     */
    public static final void setSingleExpressionStartClass(Class<? extends IExpressionParser> clazz)
    {
        singleExpressionStart=clazz;
    }

    /**
     * @return the expression parser class registered just before the single expression start class,
     * or null if there is none (or it is at index 1 or lower)
     */
    static Class<? extends IExpressionParser> getSingleExpressionStart()
    {
        if(singleExpressionStart==null)
            return null;

        int k=expressionParsers.indexOf(singleExpressionStart);
        Class<? extends IExpressionParser> c=null;
        if(k>1)
            c=expressionParsers.get(k-1);

        return c;
    }

    private static class Registration
    {
        Class<?> pluginClass;
        ArrayList<Object> plugins;

        Registration(Class<?> pluginClass)
        {
            this.pluginClass=pluginClass;
            plugins=new ArrayList<Object>();
        }
    }
}
