package yeti.vm.data;

import yeti.vm.IDataType;
import yeti.vm.IValue;

public class BooleanValue extends PrimitiveValue {

    /**
     * Fetched from DataType's name registry, so all BooleanValues share the registered
     * BooleanDataType instance.
     */
    private static final IDataType type = DataType.getType("bool");

    /**
     * Wraps a boolean as a primitive whose numeric views are 1 or 0 and whose text is "true" or
     * "false".
     */
    private boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public boolean parseBooleanValue() {
        return value;
    }

    @Override
    public double parseDoubleValue() {
        return value ? 1 : 0;
    }

    @Override
    public long parseLongValue() {
        return value ? 1 : 0;
    }

    @Override
    public String stringValue() {
        return value ? "true" : "false";
    }

    @Override
    public boolean equals(Object o) {
        // Compares against the other value's boolean view, so BooleanValue(true) equals
        // LongValue(5), because 5 is nonzero.
        return !(o instanceof IValue) ? false : value == ((IValue) o).booleanValue();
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
     * False counts as null, which lets convertTo with the NULL code yield the null value.
     */
    public boolean isNull() {
        return !value;
    }

}
