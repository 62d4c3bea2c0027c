/*
 * Base for descriptors of kind METHOD. getInvocation pairs the descriptor with an instance in a
 * MethodInvocation, and subclasses supply execute, which takes and returns VM values.
 */
package yeti.vm.data;

import yeti.vm.IValue;
import yeti.vm.Invocation;
import yeti.vm.MethodInvocation;

public abstract class MethodDescriptor extends Descriptor {

    /**
     * Marked final so that no subclass can report a different kind.
     */
    public final int getDescriptorType() {
        return Descriptor.METHOD;
    }
    
    public Invocation getInvocation(Object instance) {
        return new MethodInvocation(this, instance);
    }
    
    public abstract IValue execute(Object instance, IValue[] params);

}
