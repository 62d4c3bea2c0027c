package yeti.vm;

/**
 * A statement. execute returns whether it was executed, which exclusive compound statements
 * rely on.
 */
public interface IStatement {

    boolean execute(RuntimeContext context);
}
