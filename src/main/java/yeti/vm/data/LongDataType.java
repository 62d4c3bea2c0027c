/*
 * Parses decimal integer text into a LongValue. Text that is not a plain integer, such as "1.5",
 * and null both yield 0.
 */
package yeti.vm.data;

import yeti.vm.IValue;

public class LongDataType extends DataType {

    @Override
    public IValue getValue(String stringValue) {
        IValue value;
        
        try {
            // Long.parseLong throws NumberFormatException for null as well as for malformed text.
            long parsed = Long.parseLong(stringValue);
            value = new LongValue(parsed);
        } catch (NumberFormatException e) {
            value = new LongValue(0);
        }
        
        return value;
    }

    @Override
    public int getPrimitiveType() {
        return DataType.LONG;
    }

}
