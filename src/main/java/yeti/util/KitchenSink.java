/*
 * A dynamic object that serves both as an object data type and as its own value, since getType
 * returns itself, and keeps named values in a map. addProperty registers a descriptor bound to one
 * name, and that descriptor can refuse writes. In non-strict mode, resolveIdentifier creates and
 * registers a descriptor for any unknown name, which reads and writes through get and put. Missing
 * entries read as the NullValue singleton.
 */
package yeti.util;

import java.util.HashMap;

import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.VMException;
import yeti.vm.data.Descriptor;
import yeti.vm.data.NullValue;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.PropertyDescriptor;

public class KitchenSink extends ObjectDataType implements IValue {

    /**
     * When true, unknown names resolve to null instead of being created on demand.
     */
    private boolean strict = false;
    private HashMap<String, IValue> values = new HashMap<String, IValue>();

    public KitchenSink() {
    }

    public KitchenSink(boolean strict) {
        this.strict = strict;
    }

    public Descriptor resolveIdentifier(final Object instance, final String name) {
        Descriptor pd = super.resolveIdentifier(instance, name);
        // Only reached when the superclass knows no descriptor for the name; e.g. reading an
        // unknown name x on a non-strict sink yields NullValue until x is written through this
        // descriptor.
        if (pd == null && !strict) {
            pd = new PropertyDescriptor(null, true) {
                @Override
                public IValue readValue(Object instance) {
                    return get(name);
                }

                @Override
                public void setValue(Object instance, IValue value) {
                    put(name, value);
                }
            };
            super.addDescriptor(name, pd);
        }
        return pd;
    }

    public void addProperty(final String name, IValue value, final boolean writable) {
        // The value must be non-null because its type becomes the descriptor's type; the initial
        // value is stored below without the writable check.
        final PropertyDescriptor pd = new PropertyDescriptor(value.getType(), writable) {
            @Override
            public IValue readValue(Object instance) {
                IValue result = values.get(name);
                return result == null ? NullValue.singleton() : result;
            }

            @Override
            public void setValue(Object instance, IValue value) {
                if (!writable) {
                    throw new VMException("Property " + name + " is readonly");
                }
                values.put(name, value);
            }
        };
        super.addDescriptor(name, pd);
        values.put(name, value);
    }

    public boolean booleanValue() {
        return true;
    }

    public IDataType getType() {
        return this;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isNull() {
        return false;
    }

    @Override
    public void addDescriptor(String name, Descriptor property) {
        super.addDescriptor(name, property);
    }

    public IValue get(String name) {
        IValue result = values.get(name);
        return result == null ? NullValue.singleton() : result;
    }

    public void put(String name, IValue value) {
        values.put(name, value == null ? NullValue.singleton() : value);
    }

    public boolean isList() {
        return false;
    }
}
