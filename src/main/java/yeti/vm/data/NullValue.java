package yeti.vm.data;

import yeti.vm.IDataType;
import yeti.vm.IValue;

/**
 * The null value. It is false, 0 and the empty string.
 */
public final class NullValue extends PrimitiveValue {

    private static final NullValue singleton = new NullValue();

    private NullValue() {
    }

    public static NullValue singleton() {
        return singleton;
    }

    @Override
    public boolean parseBooleanValue() {
        return false;
    }

    @Override
    public double parseDoubleValue() {
        return 0;
    }

    @Override
    public long parseLongValue() {
        return 0;
    }

    @Override
    public String stringValue() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IValue && ((IValue) o).isNull();
    }

    @Override
    public String toString() {
        return "null";
    }

    public IDataType getType() {
        // Read at call time: NullDataType's static field refers back to this class.
        return NullDataType.TYPE;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isNull() {
        return true;
    }

}
