/*
 * Parses text into a DoubleValue, so "1e3" gives 1000.0.
 */
package yeti.vm.data;

import yeti.vm.IValue;

public class DoubleDataType extends DataType {

    @Override
    public IValue getValue(String stringValue) {
        IValue value;
        
        // Double.parseDouble throws NullPointerException on null, so both null and malformed text
        // yield 0.0.
        try {
            double parsed = Double.parseDouble(stringValue);
            value = new DoubleValue(parsed);
        } catch (NumberFormatException | NullPointerException e) {
            value = new DoubleValue(0);
        }
        
        return value;
    }

    @Override
    public int getPrimitiveType() {
        return DataType.DOUBLE;
    }

}
