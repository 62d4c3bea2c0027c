/*
 * Read-only descriptor of kind TYPE with no VM type. getInvocation returns a TypeInvocation, and
 * subclasses map a name to a value through getObjectForName.
 */
package yeti.vm.data;

import yeti.vm.IValue;
import yeti.vm.Invocation;
import yeti.vm.TypeInvocation;

public abstract class TypeDescriptor extends PropertyDescriptor {
    
    protected TypeDescriptor() {
        // Not writable, so the inherited setValue always throws the read-only error.
        super(null, false);
    }

    @Override
    public int getDescriptorType() {
        return Descriptor.TYPE;
    }

    @Override
    public Invocation getInvocation(Object instance) {
        return new TypeInvocation(this, instance);
    }
    
    public abstract IValue getObjectForName(Object instance, String name);

}
