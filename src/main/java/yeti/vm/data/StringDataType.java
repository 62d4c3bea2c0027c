/*
 * Data type for strings: parsing wraps the text in a new StringValue and reports STRING as the
 * primitive type.
 */
package yeti.vm.data;

import yeti.vm.IValue;

public class StringDataType extends DataType {

    @Override
    public IValue getValue(String stringValue) {
        return new StringValue(stringValue);
    }

    @Override
    public int getPrimitiveType() {
        return DataType.STRING;
    }

}
