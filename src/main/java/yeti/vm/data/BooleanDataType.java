/*
 * Parses text into a BooleanValue after trimming. Null, blank, "false" and "no" in any letter
 * case, and any number equal to zero, give false. All other text gives true. For example, " 0.0 "
 * becomes false, while "abc" fails to parse as a number and becomes true.
 */
package yeti.vm.data;

import yeti.vm.IValue;

public class BooleanDataType extends DataType {

    @Override
    public IValue getValue(String stringValue) {
        IValue value;

        if (stringValue == null) {
            value = new BooleanValue(false);
        } else {
            String s = stringValue.trim();

            if (s.length() == 0) {
                value = new BooleanValue(false);
            } else if (s.equalsIgnoreCase("false")) {
                value = new BooleanValue(false);
            } else if (s.equalsIgnoreCase("no")) {
                value = new BooleanValue(false);
            } else {
                try {
                    // Any zero spelling counts as false here, such as "0", "-0" or "0e5".
                    if (Double.parseDouble(s) == 0) {
                        value = new BooleanValue(false);
                    } else {
                        value = new BooleanValue(true);
                    }
                } catch (NumberFormatException e) {
                    value = new BooleanValue(true);
                }
            }
        }

        return value;
    }

    @Override
    public int getPrimitiveType() {
        return DataType.BOOLEAN;
    }

}
