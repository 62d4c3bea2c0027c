package yeti.vm.data;

import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.Invocation;
import yeti.vm.MemberInvocation;
import yeti.vm.VMException;

/**
 * Base for descriptors of kind PROPERTY, carrying a VM type and a writability flag. Subclasses
 * supply readValue and override setValue to support writing. getInvocation pairs the descriptor
 * with an instance in a MemberInvocation.
 */
public abstract class PropertyDescriptor extends Descriptor {

    private boolean writeable;
    /**
     * Protected so that subclasses can assign it after the super call once the type is known.
     */
    protected IDataType type;

    public abstract IValue readValue(Object instance);

    public final boolean isWritable() {
        return writeable;
    }

    public final IDataType getType() {
        return type;
    }

    public int getDescriptorType() {
        return Descriptor.PROPERTY;
    }

    protected final void setType(IDataType type) {
        this.type = type;
    }

    protected PropertyDescriptor(IDataType type, boolean writeable) {
        this.writeable = writeable;
        this.type = type;
    }

    /**
     * The default implementation always throws. Read-only properties report the read-only error,
     * and writable ones that lack an override report the missing override.
     */
    public void setValue(Object instance, IValue value) {
        if (!writeable) {
            throw new VMException("Trying to assign value to a readonly property");
        } else {
            throw new VMException("Writable property descriptor did not override setValue() method");
        }
    }

    @Override
    public Invocation getInvocation(Object instance) {
        return new MemberInvocation(this, instance);
    }

}
