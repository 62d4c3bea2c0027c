package yeti.vm.data;

import yeti.vm.IDataType;

/**
 * Wraps a double as the registered "double" primitive, truncating for long and treating zero as
 * false and null.
 */
public class DoubleValue extends PrimitiveValue {

    private static final IDataType type = DataType.getType("double");

    private double value;

    public DoubleValue(double value) {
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
        // The cast truncates toward zero, so -2.9 becomes -2.
        return (long) value;
    }

    @Override
    public String stringValue() {
        // Uses Java's double text, so 3 becomes "3.0".
        return "" + value;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against the other value's double view, so DoubleValue(1.0) equals LongValue(1)
        // and BooleanValue(true).
        return !(o instanceof PrimitiveValue) ? false : value == ((PrimitiveValue) o).doubleValue();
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
