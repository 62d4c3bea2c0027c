package yeti.vm.data;

import yeti.vm.IDataType;

/**
 * Wraps a long as the registered "long" primitive, with nonzero values true and zero counted as
 * null.
 */
public class LongValue extends PrimitiveValue {

    private static final IDataType type = DataType.getType("long");

    private long value;

    public LongValue(long value) {
        this.value = value;
    }

    @Override
    public boolean parseBooleanValue() {
        return value != 0;
    }

    @Override
    public double parseDoubleValue() {
        return value;
    }

    @Override
    public long parseLongValue() {
        return value;
    }

    @Override
    public String stringValue() {
        // Gives plain decimal text, so 42 becomes "42", which StringValue.equals relies on.
        return "" + value;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against the other value's long view, which truncates doubles, so LongValue(2)
        // equals DoubleValue(2.9).
        return !(o instanceof PrimitiveValue) ? false : value == ((PrimitiveValue) o).longValue();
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
     * Zero counts as null for the NULL conversion.
     */
    public boolean isNull() {
        return value == 0;
    }

}
