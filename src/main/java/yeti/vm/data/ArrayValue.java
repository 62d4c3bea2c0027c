/*
 * Stores VM values in an ArrayList and types them through an IListDataType, whose value type
 * drives conversion when elements are inserted. Both add methods pass elements through convert, so
 * a list with a primitive value type converts incoming primitives to that type. Lookup, removal
 * and iteration work on the stored objects directly. Equality compares element by element against
 * any IOrderedList, and the list counts as true when it is non-empty.
 */
package yeti.vm.data;

import java.util.ArrayList;
import java.util.Iterator;

import yeti.util.Utils;
import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.VMException;

public class ArrayValue extends ObjectValue implements IOrderedList {

    private ArrayList<IValue> values = new ArrayList<IValue>();
    private IListDataType type;

    /**
     * A null varargs array leaves the list empty. Constructor elements bypass convert, so they
     * keep their own primitive type.
     */
    public ArrayValue(IListDataType type, IValue... values) {
        this.type = type;

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                this.values.add(values[i]);
            }
        }
    }

    /**
     * An out-of-range index is rewrapped as a VMException, for example index 3 on a three-element
     * list.
     */
    public IValue valueAtIndex (int index) throws VMException {
        try {
            return values.get(index);
        } catch (IndexOutOfBoundsException e) {
            throw new VMException(e);
        }
    }

    public int count() {
        return values.size();
    }

    public IDataType getType() {
        return type;
    }

    public IDataType valueType() {
        return type.getValueType();
    }

    /**
     * A primitive value type forces a non-strict convertTo. Example: in a list whose value type is
     * long, adding DoubleValue(2.7) stores LongValue(2), because DoubleValue.parseLongValue
     * truncates. The casts require that the element is a PrimitiveValue and the value type is a
     * DataType.
     */
    private IValue convert(IValue value) {
        IValue result;
        IDataType valueType = type.getValueType();

        if (valueType != null) {
            if (valueType.isPrimitive()) {
                DataType type = (DataType) valueType;
                PrimitiveValue pv = (PrimitiveValue) value;

                result = pv.convertTo(type.getPrimitiveType(), false);
            } else {
                result = value;
            }
        } else {
            result = value;
        }

        return result;
    }

    public boolean add(IValue value) {
        return values.add(convert(value));
    }

    /**
     * Matching uses the elements' equals, which for primitives compares across types, so
     * LongValue(1) finds a stored DoubleValue(1.0).
     */
    public boolean contains(IValue value) {
        return values.contains(value);
    }

    public boolean remove(IValue value) {
        return values.remove(value);
    }

    public void add(int index, IValue value) {
        values.add(index, convert(value));
    }

    public IValue remove(int index) {
        return values.remove(index);
    }

    public void clear() {
        values.clear();
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o == null) {
            result = false;
        } else if (!(o instanceof IOrderedList)) {
            result = false;
        } else {
            IOrderedList other = (IOrderedList) o;

            if (count() == other.count()) {
                result = true;

                // Walks from the last index down and stops at the first pair that
                // Utils.objectsEqual rejects.
                for (int i = count() - 1; i >= 0; i--) {
                    if (!Utils.objectsEqual(values.get(i), other.valueAtIndex(i))) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean booleanValue() {
        // An empty list is false and any element makes it true, whatever the element's own value.
        return values.size() > 0;
    }

    @Override
    public Iterator<IValue> iterator() {
        return values.iterator();
    }
}
