package yeti.vm;

import java.util.ArrayList;

/**
 * The long-lived global scope of scripts (usually a KitchenSink), plus the names of the extra
 * contexts that each run may pass to Script.executeWithMainContext.
 */
public class RootContext extends RuntimeContext {

    private ArrayList<String> extraContexts = new ArrayList<String>();

    public RootContext(IValue rootObject, String... extraContextNames) {
        super(rootObject, null);
        for (String name : extraContextNames) {
            extraContexts.add(name);
        }
    }

    public boolean hasExtraContext(String name) {
        return extraContexts.contains(name);
    }

    public Iterable<String> extraContexts() {
        return extraContexts;
    }

    @Override
    public Script getScript() {
        // A root context outlives the scripts run against it.
        return null;
    }
}
