/*
 * Base for the bool, long, double and string values. Subclasses implement the parse methods, which
 * may throw CannotParseException. The final booleanValue, longValue and doubleValue wrap those
 * methods and substitute false or 0 on failure. convertTo builds a value with another primitive
 * code from the same parse methods. It returns this when the code already matches and null when
 * conversion fails.
 */
package yeti.vm.data;

import yeti.vm.IValue;

public abstract class PrimitiveValue implements IValue {

    /**
     * Example: StringValue("abc").longValue() fails to parse and returns 0 instead of throwing.
     */
    public final boolean booleanValue() {
        boolean result = false;
        
        try {
            result = parseBooleanValue();
        } catch (CannotParseException e) {
        }
        
        return result;
    }
    
    public final long longValue() {
        long result = 0;
        
        try {
            result = parseLongValue();
        } catch (CannotParseException e) {
        }
        
        return result;
    }
    
    public final double doubleValue() {
        double result = 0;
        
        try {
            result = parseDoubleValue();
        } catch (CannotParseException e) {
        }
        
        return result;
    }

    public abstract boolean parseBooleanValue() throws CannotParseException;
    public abstract long parseLongValue() throws CannotParseException;
    public abstract double parseDoubleValue() throws CannotParseException;
    public abstract String stringValue();
    
    public int getPrimitiveType() {
        // Requires getType to return a DataType; any other type raises a ClassCastException.
        return ((DataType) getType()).getPrimitiveType();
    }
    
    public PrimitiveValue convertTo(int primitiveType, boolean strict) {
        PrimitiveValue value;
        
        // A matching code returns this same object without making a copy.
        if (primitiveType == ((DataType) getType()).getPrimitiveType()) {
            value = this;
        } else {
            switch (primitiveType) {
                case DataType.BOOLEAN:
                    // A parse failure leaves the result null.
                    value = null;
                    
                    try {
                        value = new BooleanValue(parseBooleanValue());
                    } catch (CannotParseException e) { }
                    break;
                case DataType.DOUBLE:
                    value = null;
                    
                    try {
                       value = new DoubleValue(parseDoubleValue());
                    } catch (CannotParseException e) { }
                    break;
                case DataType.LONG:
                    // Tries an integer parse first, then a truncated double. For example,
                    // StringValue("2.7") fails Long.parseLong, parses to 2.7 and becomes
                    // LongValue(2). If both parses fail, the result is null.
                    try {
                        value = new LongValue(parseLongValue());
                    } catch (CannotParseException e) {
                        try {
                            double parsed = parseDoubleValue();
                            value = new LongValue((long) parsed);
                        } catch (CannotParseException e1) {
                            value = null;
                        }
                    }
                    break;
                case DataType.NULL:
                    // Yields NullDataType.singleton only for values whose isNull is true,
                    // otherwise null.
                    value = isNull() ? NullDataType.singleton : null;
                    break;
                case DataType.STRING:
                    // The string target cannot fail because every value has a text form.
                    value = new StringValue(stringValue());
                    break;
                default:
                    // An unknown code raises AssertionError when assertions are enabled and
                    // otherwise returns null.
                    assert false : "Should not be here";
                    value = null;
                    break;
            }
        }
        
        return value;
    }

    /**
     * Checked failure signal from the parse methods; booleanValue, longValue, doubleValue and
     * convertTo catch it.
     */
    protected static class CannotParseException extends Exception {
        private static final long serialVersionUID = -5076666221215176696L;
    }

    public boolean isList() {
        return false;
    }

}
