package yeti.vm.data;

import yeti.vm.IValue;

/**
 * Type of the null value. It is not registered by name in DataType.
 */
public class NullDataType extends DataType {

    public static final NullDataType TYPE = new NullDataType();

    public static final NullValue singleton = NullValue.singleton();

    @Override
    public IValue getValue(String stringValue) {
        return singleton;
    }

    @Override
    public int getPrimitiveType() {
        return DataType.NULL;
    }

}
