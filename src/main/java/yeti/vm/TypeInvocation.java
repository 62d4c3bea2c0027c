package yeti.vm;

import yeti.vm.data.TypeDescriptor;

/**
 * A type bound to an instance. Read as a value it gives the type's default object, so a bare type
 * name can be used as that object.
 */
public class TypeInvocation extends MemberInvocation {

    private TypeDescriptor descriptor;

    public TypeInvocation(TypeDescriptor descriptor, Object instance) {
        super(descriptor, instance);
        this.descriptor = descriptor;
    }

    public IValue getObject(String name) {
        return descriptor.getObjectForName(instance, name);
    }
}
