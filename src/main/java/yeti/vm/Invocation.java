package yeti.vm;

/**
 * A resolved name bound to the instance it was resolved on.
 */
public abstract class Invocation {

    protected final Object instance;

    protected Invocation(Object instance) {
        this.instance = instance;
    }
}
