package yeti.vm.data;

import yeti.vm.IDataType;

/**
 * Value of an extra context that was declared but not passed to the run. Expressions pass it on
 * and statements that meet it do nothing.
 */
public final class UnavailableValue extends ObjectValue {

    private static final UnavailableValue singleton = new UnavailableValue();

    private static final IDataType type = new ObjectDataType();

    private UnavailableValue() {
    }

    public static UnavailableValue singleton() {
        return singleton;
    }

    @Override
    public IDataType getType() {
        return type;
    }

    @Override
    public boolean booleanValue() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public String toString() {
        return "unavailable";
    }
}
