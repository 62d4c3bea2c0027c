/*
 * An expression that is evaluated, or assigned to, within a runtime context.
 */
package yeti.vm;

public interface IExpression {

    boolean assignValue(IValue value, RuntimeContext ctx);

    IValue evaluate(RuntimeContext ctx);
}
