/*
 * Helpers shared by the VM: null-safe equality, and expansion of text templates against a runtime
 * context. evaluate hands the text to a VariableExpander, which walks it with one cursor. ${path}
 * is replaced by the string form of a dotted property path. ?{text} keeps its expanded text only
 * if at least one expansion inside it produced a non-empty string. Nested calls share the cursor,
 * so each returns with it just past its closing brace.
 */
package yeti.util;

import yeti.vm.IValue;
import yeti.vm.Invocation;
import yeti.vm.MemberInvocation;
import yeti.vm.RuntimeContext;
import yeti.vm.data.Descriptor;
import yeti.vm.data.IObjectDataType;
import yeti.vm.data.PropertyDescriptor;

public class Utils {

    /**
     * Two nulls, or the same reference, are equal; one null is never equal to a non-null.
     */
    public static boolean objectsEqual(Object object1, Object object2) {
        final boolean result;
        if (object1 == object2) {
            result = true;
        } else if (object1 == null || object2 == null) {
            result = false;
        } else {
            result = object1.equals(object2);
        }
        return result;
    }

    public static String evaluate(String source, RuntimeContext ctx) {
        VariableExpander expander = new VariableExpander(source, ctx);
        return expander.evaluate();
    }

    private static class VariableExpander {

        RuntimeContext ctx;
        String source;
        int pos;

        private VariableExpander(String source, RuntimeContext ctx) {
            this.ctx = ctx;
            this.source = source;
            this.pos = 0;
        }

        private String variable() {
            // The name is itself expanded, so ${a${b}} looks up a name built from b's value; an
            // unclosed ${abc runs to the end of the text and still resolves abc.
            String name = evaluate('}', null).trim();
            if (name.length() > 0) {
                String[] parts = name.split("\\.");
                IValue value = null;
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i].trim();
                    if (value == null) {
                        // The first segment is looked up non-strictly through the context chain,
                        // and every later segment is read as a property of the previous value; any
                        // step that fails turns the whole ${...} into null, which appends nothing.
                        Invocation invocation = ctx.getInvocationForName(part, false);
                        if (!(invocation instanceof MemberInvocation)) {
                            return null;
                        }
                        value = ((MemberInvocation) invocation).read();
                    } else {
                        if (!(value.getType() instanceof IObjectDataType)) {
                            return null;
                        }
                        Descriptor d = ((IObjectDataType) value.getType()).resolveIdentifier(value, part);
                        if (!(d instanceof PropertyDescriptor)) {
                            return null;
                        }
                        value = ((PropertyDescriptor) d).readValue(value);
                    }
                }
                return Convert.stringValue(value);
            }
            return null;
        }

        private String conditional() {
            // A one-element array lets the nested dollar and questionMark calls bump the count;
            // e.g. ?{Hi ${x}} gives Hi Bob when x is Bob, and nothing when x resolves to null or
            // an empty string.
            int[] expansionCount = new int[1];
            String value = evaluate('}', expansionCount).trim();
            return expansionCount[0] > 0 ? value : null;
        }

        private String dollar(int[] expansionCount) {
            String value = variable();
            // Empty expansions are not counted, so they do not make an enclosing ?{...} visible.
            if (expansionCount != null && value != null && value.length() > 0) {
                expansionCount[0]++;
            }
            return value;
        }

        private String questionMark(int[] expansionCount) {
            String value = conditional();
            if (expansionCount != null && value != null && value.length() > 0) {
                expansionCount[0]++;
            }
            return value;
        }

        private String evaluate(char terminator, int[] expansionCount) {
            StringBuilder sb = new StringBuilder();
            if (expansionCount != null) {
                // Each call starts its own count, so a conditional only sees expansions made
                // inside its own braces.
                expansionCount[0] = 0;
            }
            while (pos < source.length()) {
                char ch = source.charAt(pos++);
                // At top level the terminator is the NUL character, so a '}' without an opening
                // marker is copied as text.
                if (ch == terminator) {
                    break;
                }
                // A '$' not followed by '{' is copied along with the next character. A '$' at the
                // very end is copied and ends the loop; '?' is handled the same way. A '$' or '?'
                // directly before the terminator is copied and ends the loop.
                if (ch == '$') {
                    if (pos < source.length()) {
                        ch = source.charAt(pos++);
                        if (ch == terminator) {
                            sb.append('$');
                            break;
                        } else if (ch != '{') {
                            sb.append('$');
                            sb.append(ch);
                        } else {
                            final String value = dollar(expansionCount);
                            if (value != null) {
                                sb.append(value);
                            }
                        }
                    } else {
                        sb.append(ch);
                        break;
                    }
                } else if (ch == '?') {
                    if (pos < source.length()) {
                        ch = source.charAt(pos++);
                        if (ch == terminator) {
                            sb.append('?');
                            break;
                        } else if (ch != '{') {
                            sb.append('?');
                            sb.append(ch);
                        } else {
                            final String value = questionMark(expansionCount);
                            if (value != null) {
                                sb.append(value);
                            }
                        }
                    } else {
                        sb.append(ch);
                        break;
                    }
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }

        private String evaluate() {
            return evaluate((char) 0, null);
        }
    }

}
