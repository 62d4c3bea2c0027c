/*
 * Describes list values by the type their elements take. Five shared instances cover long, double,
 * string, boolean and unconverted elements, and a list exposes no members and cannot be parsed
 * from a string.
 */
package yeti.vm.data;

import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.VMException;

/**
 * List type whose elements are converted to one value type.
 */
public class ListDataType implements IListDataType {

    public static final IListDataType TYPE_LONG_LIST = new ListDataType(DataType.TYPE_LONG);
    public static final IListDataType TYPE_DOUBLE_LIST = new ListDataType(DataType.TYPE_DOUBLE);
    public static final IListDataType TYPE_STRING_LIST = new ListDataType(DataType.TYPE_STRING);
    public static final IListDataType TYPE_BOOLEAN_LIST = new ListDataType(DataType.TYPE_BOOLEAN);
    public static final IListDataType TYPE_GENERIC_LIST = new ListDataType(null);

    private IDataType valueType;

    public ListDataType(IDataType valueType) {
        this.valueType = valueType;
    }

    public IDataType getValueType() {
        return valueType;
    }

    /**
     * Any list may be assigned to any list; the elements are converted when they are read.
     */
    public boolean isDescendantOfType(IObjectDataType type) {
        return type instanceof IListDataType;
    }

    /**
     * No identifier resolves on a list, so every member lookup on it finds nothing.
     */
    public Descriptor resolveIdentifier(Object instance, String identifier) {
        return null;
    }

    /**
     * A list has no string form to parse, so any conversion from text fails with a VMException.
     */
    public IValue getValue(String stringValue) {
        throw new VMException("Cannot convert string to list");
    }

    public boolean isArray() {
        return true;
    }

    public boolean isPrimitive() {
        return false;
    }

}
