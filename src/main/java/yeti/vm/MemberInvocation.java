package yeti.vm;

import yeti.vm.data.PropertyDescriptor;

/**
 * A property bound to an instance. The descriptor enforces writability itself.
 */
public class MemberInvocation extends Invocation {

    private PropertyDescriptor descriptor;

    public MemberInvocation(PropertyDescriptor descriptor, Object instance) {
        super(instance);
        this.descriptor = descriptor;
    }

    public IValue read() {
        return descriptor.readValue(instance);
    }

    public void setValue(IValue value) {
        descriptor.setValue(instance, value);
    }
}
