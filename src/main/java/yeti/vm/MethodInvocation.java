/*
 * Pairs a method descriptor with the object it was resolved on, so invoke runs that method on that
 * object with the evaluated arguments.
 */
package yeti.vm;

import yeti.vm.data.MethodDescriptor;

/**
 * A method bound to an instance.
 */
public class MethodInvocation extends Invocation {

    private MethodDescriptor descriptor;

    public MethodInvocation(MethodDescriptor descriptor, Object instance) {
        super(instance);
        this.descriptor = descriptor;
    }

    public IValue invoke(IValue[] params) {
        return descriptor.execute(instance, params);
    }
}
