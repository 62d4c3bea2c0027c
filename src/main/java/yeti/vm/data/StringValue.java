/*
 * Wraps a possibly null string. The numeric views parse the text and signal failure with
 * CannotParseException, which the inherited wrappers turn into 0. Empty text is false and counts
 * as null.
 */
package yeti.vm.data;

import yeti.vm.IDataType;

public class StringValue extends PrimitiveValue {

    private static final IDataType type = DataType.getType("string");

    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public boolean parseBooleanValue() throws CannotParseException {
        // Any non-empty text is true, including "false" and "0", unlike BooleanDataType.getValue,
        // which maps both to false.
        return (value != null && value.length() > 0);
    }

    @Override
    public double parseDoubleValue() throws CannotParseException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            throw new CannotParseException();
        }
    }

    @Override
    public long parseLongValue() throws CannotParseException {
        try {
            // "12.0" fails here, but convertTo with the long code then falls back to parseDouble
            // and yields 12.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new CannotParseException();
        }
    }

    @Override
    public String stringValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        
        if (!(o instanceof PrimitiveValue)) {
            result = false;
        } else {
            // Compares text with the other value's stringValue, so StringValue("1") equals
            // LongValue(1) but not DoubleValue(1.0), whose text is "1.0".
            String otherValue = ((PrimitiveValue) o).stringValue();

            // The identity check also makes two null strings equal.
            result = (value == otherValue) ||
                (value != null && value.equals(otherValue));
        }
        
        return result;
    }

    @Override
    public String toString() {
        return stringValue();
    }

    public IDataType getType() {
        return type;
    }
    
    public boolean isAvailable() {
        return true;
    }
    
    /**
     * Both null and empty text count as null.
     */
    public boolean isNull() {
        return value == null || value.length() == 0;
    }

}
