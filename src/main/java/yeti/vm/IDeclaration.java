package yeti.vm;

/**
 * A top level element of a script.
 */
public interface IDeclaration {
}
