package yeti.vm.data;

import yeti.vm.IDataType;
import yeti.vm.IValue;

/**
 * Base for Java objects exposed to scripts. Subclasses give their type, usually an
 * ObjectDataType that describes their properties and methods.
 */
public abstract class ObjectValue implements IValue {

    public abstract IDataType getType();

    public boolean booleanValue() {
        return true;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isList() {
        return false;
    }

    public boolean isNull() {
        return false;
    }
}
