/*
 * A scope in a chain of contexts: names are resolved first as members of this context's object and
 * then, unless strict, in the enclosing contexts. getScript climbs the chain until it reaches a
 * context that overrides it, such as the root.
 */
package yeti.vm;

import yeti.vm.data.Descriptor;
import yeti.vm.data.IObjectDataType;

public class RuntimeContext {

    private RuntimeContext superContext;
    private IValue object;
    private IObjectDataType type;

    public RuntimeContext(IValue object, RuntimeContext superContext) {
        this.superContext = superContext;
        this.object = object;
        // With no object, the type stays null and every lookup goes straight to the enclosing
        // context.
        if (object != null) {
            assert !object.getType().isPrimitive() : "Primitive values cannot be contexts";
            assert !object.getType().isArray() : "Arrays cannot be contexts";
            this.type = (IObjectDataType) object.getType();
        }
    }

    public Invocation getInvocationForName(String name, boolean strict) {
        if (type != null) {
            Descriptor d = type.resolveIdentifier(object, name);
            if (d != null) {
                return d.getInvocation(object);
            }
        }
        return !strict && superContext != null ? superContext.getInvocationForName(name, false) : null;
    }

    public Script getScript() {
        assert superContext != null : "Only root contexts are allowed not to have super contexts";
        return superContext.getScript();
    }
}
