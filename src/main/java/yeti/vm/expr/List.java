/*
 * Builds a list literal from element expressions. evaluate runs them left to right and collects
 * their values into a new ArrayValue of the generic list type on each call, while add lets the
 * element array grow one expression at a time after construction.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.ArrayValue;
import yeti.vm.data.ListDataType;

/**
 * A list.
 */
public class List implements IExpression, ListReference {

  /**
   * List elements.
   */
  private IExpression[] elements;

  /**
   * Create a new instance.
   *
   * @param elements IExpression[].
   */
  public List(final IExpression... elements) {
    // The varargs array is kept as given, so a caller that passes an existing array shares it
    // until the first add replaces it.
    this.elements = elements;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean assignValue(final IValue value,
      final RuntimeContext context) {
    throw new VMException("Cannot assign to a list literal");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IValue evaluate(final RuntimeContext context) {
    ArrayValue result = new ArrayValue(ListDataType.TYPE_GENERIC_LIST);

    for (int i = 0; i < this.elements.length; i++) {
      IValue value = elements[i].evaluate(context);

      // The first unavailable value is returned in place of the list, and the elements after it
      // are not evaluated.
      if (!value.isAvailable()) {
        return value;
      }

      result.add(value);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void add(final IExpression expr) {
    // Each add copies into an array one slot longer; with 2 elements, the new array has length 3
    // and expr lands at index 2.
    IExpression[] newElements = new IExpression[this.elements.length + 1];

    int i;
    for (i = 0; i < this.elements.length; i++) {
      newElements[i] = this.elements[i];
    }
    newElements[i] = expr;
    this.elements = newElements;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IExpression[] expressions() {
    // The internal array itself is returned, so writes to its slots change this list.
    return this.elements;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object o) {
    boolean result;
    if (o == null) {
      result = false;
    } else if (o.getClass() != getClass()) {
      result = false;
    } else {
      List other = (List) o;
      // Lists are equal only with the same length and pairwise equal elements in the same order.
      if (other.elements.length != this.elements.length) {
        result = false;
      } else {
        result = true;
        for (int i = 0; i < this.elements.length; i++) {
          if (!other.elements[i].equals(this.elements[i])) {
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }
}
