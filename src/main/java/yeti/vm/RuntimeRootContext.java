/*
 * The bottom of the context chain for one script run: it has no object of its own and resolves
 * names first among the extra contexts passed in, then in the root context. Extra contexts are
 * stored as read-only properties of a strict KitchenSink. Each extra that the root declares but
 * the caller omits is filled with the UnavailableValue singleton.
 */
package yeti.vm;

import yeti.util.KitchenSink;
import yeti.vm.data.Descriptor;
import yeti.vm.data.IObjectDataType;
import yeti.vm.data.UnavailableValue;

/**
 * Runtime root context that is created automatically when the script is run
 * against a given root context and a given set of extra contexts.
 */
class RuntimeRootContext extends RuntimeContext {

    private RootContext root;
    private Script script;
    private KitchenSink extraContexts;

    public RuntimeRootContext(RootContext root, Object[] extraContexts, Script script) {
        super(null, null);
        assert root != null : "Root context cannot be null";
        this.root = root;
        this.script = script;
        // Strict, so resolveIdentifier returns null for unknown names instead of creating them;
        // both the fill-in loop and name lookups rely on that.
        this.extraContexts = new KitchenSink(true);
        if (extraContexts != null) {
            // The array holds name/value pairs, e.g. {"user", u, "order", o}; a name that the root
            // does not declare as extra fails with VMException.
            for (int i = 0; i < extraContexts.length; i += 2) {
                assert extraContexts[i] instanceof String : "Even elements must be strings";
                final String name = (String) extraContexts[i];
                assert extraContexts[i + 1] instanceof IValue : "Odd elements must be instances implementing IValue";
                IValue value = (IValue) extraContexts[i + 1];
                assert value.getType() instanceof IObjectDataType : "Odd elements must be of type that implements IObjectDataValue";
                if (!root.hasExtraContext(name)) {
                    throw new VMException("Trying to create an extra context " + name + " that is not declared as extra in the root context.");
                }
                this.extraContexts.addProperty(name, value, false);
            }
        }
        // unavailable unassigned values
        for (String extra : root.extraContexts()) {
            if (this.extraContexts.resolveIdentifier(this.extraContexts, extra) == null) {
                this.extraContexts.addProperty(extra, UnavailableValue.singleton(), false);
            }
        }
    }

    public Invocation getInvocationForName(String name, boolean strict) {
        Descriptor d = extraContexts.resolveIdentifier(extraContexts, name);
        return d != null ? d.getInvocation(extraContexts) : root.getInvocationForName(name, strict);
    }

    @Override
    public Script getScript() {
        return script;
    }
}
