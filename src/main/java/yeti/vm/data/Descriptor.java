/*
 * Base for what an identifier resolves to. getDescriptorType reports one of PROPERTY, METHOD or
 * TYPE, and getInvocation binds the descriptor to a target instance.
 */
package yeti.vm.data;

import yeti.vm.Invocation;

public abstract class Descriptor {

    public static final int PROPERTY = 1;
    public static final int METHOD = 2;
    public static final int TYPE = 3;

    public abstract int getDescriptorType();
    public abstract Invocation getInvocation(Object instance);

}
