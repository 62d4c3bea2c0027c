/*
 * Holds a parsed script's rules and runs them in order. The constructors read source text, either
 * from a string or from a whole input stream decoded with a charset, and hand it to a Parser that
 * feeds declarations back through addElement. addLiteral keeps one instance per equal literal
 * until postProcessAfterParsing clears the pool. executeWithMainContext builds a fresh
 * RuntimeRootContext for each run and executes every rule against it, ignoring the rules' results.
 */
package yeti.vm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import yeti.parser.IContainer;
import yeti.parser.ISourcePosition;
import yeti.parser.Parser;
import yeti.parser.ParserException;
import yeti.util.Utils;

public class Script implements IContainer<IDeclaration> {

    private static int CHUNK_SIZE = 4096;

    private ArrayList<IRule> rules = new ArrayList<IRule>();

    private ArrayList<Object> literals = new ArrayList<Object>();

    public Script() {
    }

    public Script(InputStream in, String encoding) throws IOException, ParserException {
        if (encoding == null) {
            // utf8 is an accepted alias for UTF-8; an unknown charset name makes the String
            // constructor throw an IOException subtype.
            encoding = "utf8";
        }
        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            ArrayList<byte[]> chunks = new ArrayList<byte[]>();
            int chunkBytes = 0;
            int totalBytes = 0;
            for (; ; ) {
                // chunkBytes is always below CHUNK_SIZE here because a full buffer is swapped out,
                // so each read asks for at least one byte; e.g. 5000 bytes end as one full chunk
                // plus a chunk holding 904.
                int len = in.read(buffer, chunkBytes, CHUNK_SIZE - chunkBytes);
                if (len == -1) {
                    if (chunkBytes > 0) {
                        chunks.add(buffer);
                        totalBytes += chunkBytes;
                    }
                    break;
                }
                chunkBytes += len;
                if (chunkBytes == CHUNK_SIZE) {
                    chunks.add(buffer);
                    totalBytes += CHUNK_SIZE;
                    chunkBytes = 0;
                    buffer = new byte[CHUNK_SIZE];
                }
            }
            // An empty stream gives an empty source, which is still parsed; a length that is an
            // exact multiple of 4096 leaves chunkBytes at zero, so the last chunk is copied whole.
            byte[] bytes = new byte[totalBytes];
            int offset = 0;
            int chunkCount = chunks.size();
            for (int i = 0; i < chunkCount; i++) {
                final byte[] chunk = chunks.get(i);
                int len;
                // only a trailing partial chunk is shorter than the buffer
                if (i == chunkCount - 1 && chunkBytes > 0) {
                    len = chunkBytes;

                } else {
                    len = chunk.length;
                }
                System.arraycopy(chunk, 0, bytes, offset, len);
                offset += len;
            }
            String source = new String(bytes, encoding);
            Parser p = new Parser(source);
            p.parse(this);
        } finally {
            // The stream is closed even when reading, decoding or parsing fails.
            in.close();
        }
    }

    public Script(String source) throws ParserException {
        Parser p = new Parser(source);
        p.parse(this);
    }

    public Script(InputStream in) throws IOException, ParserException {
        this(in, null);
    }

    public Script addRule(Rule rule) {
        this.rules.add(rule);
        return this;
    }

    public void addElement(IDeclaration element, ISourcePosition position) throws ParserException {
        if (element instanceof IRule) {
            rules.add((IRule) element);
        } else {
            throw new ParserException(position, ParserException.ERROR_UNSUPPORTED_ELEMENT, "Unsupported declaration " + element);
        }
    }

    public <T> T addLiteral(T literal) {
        // A linear search keyed on equals returns the earlier instance, so equal literals share
        // one object; null is neither stored nor searched.
        if (literal != null) {
            for (int i = 0; i < literals.size(); i++) {
                final T old = (T) literals.get(i);
                if (old.equals(literal)) {
                    return old;
                }
            }
            literals.add(literal);
            return literal;
        }
        return null;
    }

    public void postProcessAfterParsing() {
        literals.clear();
    }

    public void executeWithMainContext(RootContext root, Object... extraContexts) {
        // Each run gets its own root context, so extra contexts do not carry over between runs;
        // rule results are discarded.
        final RuntimeRootContext context = new RuntimeRootContext(root, extraContexts, this);
        for (int i = 0; i < rules.size(); i++) {
            IRule r = rules.get(i);
            r.execute(context);
        }
    }

    public boolean equals(Object o) {
        final boolean result;
        if (o == null) {
            result = false;
        } else if (getClass() != o.getClass()) {
            result = false;
        } else {
            Script other = (Script) o;
            // Scripts are equal only when their rule lists match element by element in the same
            // order.
            if (rules.size() == other.rules.size()) {
                for (int i = 0; i < rules.size(); i++) {
                    if (!Utils.objectsEqual(rules.get(i), other.rules.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            result = false;
        }
        return result;
    }

}
