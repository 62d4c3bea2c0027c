package yeti.vm;

/**
 * A rule: a statement with an optional condition.
 */
public interface IRule extends IDeclaration {

    boolean execute(RuntimeContext context);
}
