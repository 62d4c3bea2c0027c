/*
 * Reads a quoted string literal at the current character, decoding escapes into a buffer, and
 * stores the text as the STRING value on the symbol scanner. Only the opening quote character ends
 * the literal, so the other quote kind is plain text inside it. A start that is not a quote
 * returns NOT_RECOGNIZED without consuming input, and end of input before the closing quote
 * throws.
 */
package yeti.parser;

/**
 * IScannable implementation for STRING, quoted with either " or '.
 * Recognized escapes: \\, the opening quote character, \t, \n, \r.
 * Any other escape is kept as written, backslash included.
 */
public class StringScanner implements IScannable
{

    /**
     * {@inheritDoc}
     *
     */
    public Symbol scan(CharacterScanner scanner, SymbolScanner symbolScanner) throws ParserException
    {
        if(scanner.ch==(int)'"' || scanner.ch==(int)'\'')
        {
            //scanning a string!
            StringBuilder sb=new StringBuilder();
            boolean escape=false;
            int quote=scanner.ch;
            boolean success=false;
            scanner.scan();
            while(scanner.ch!=CharacterScanner.EOF)
            {
                if(escape)
                {
                    if(scanner.ch=='\\')
                        sb.append('\\');
                    else if(scanner.ch==quote)
                        sb.append((char)quote);
                    else if(scanner.ch=='t')
                        sb.append('\t');
                    else if(scanner.ch=='n')
                        sb.append('\n');
                    else if(scanner.ch=='r')
                        sb.append('\r');
                    else
                    {
                        // Unknown escapes keep the backslash, so \q yields the two characters \
                        // and q.
                        sb.append('\\');
                        sb.append((char)scanner.ch);
                    }
                    escape=false;
                    scanner.scan(true);
                }
                else if(scanner.ch=='\\')
                {
                    escape=true;
                    scanner.scan(true);
                }
                else if(scanner.ch==quote)
                {
                    success=true;
                    // Consumes the closing quote so the next symbol scan starts after it.
                    scanner.scan();
                    break;
                }
                else
                {
                    sb.append((char)scanner.ch);
                    scanner.scan(true);
                }

            }
            // Reached only when end of input came first, including right after a lone backslash.
            if(!success)
                throw new ParserException(scanner.lastPosition(),ParserException.ERROR_INCOMPLETE_STRING,"Incomplete string - encountered end of file");
            symbolScanner.setValue(YetiSymbol.STRING,sb.toString());
            return YetiSymbol.STRING;
        }
        else
            return YetiSymbol.NOT_RECOGNIZED;
    }

}
