/*
 * Converts values between the yeti VM's IValue representation and plain Java values, steered by
 * integer hints. getHint maps a Java class to a hint, and getInternalType maps a hint to a yeti
 * data type. The convert and convertScalar pairs use that hint to go in either direction. Array
 * hints, which are a scalar hint plus the HINT_ARRAY bit, are handled element by element through
 * ArrayValue or Java arrays. The intValue, stringValue and yetiValue style helpers are hint-free
 * shortcuts for common types that fold null to a default and a list to its first element; every
 * method is static and no state is shared.
 */
package yeti.util;

import java.util.Iterator;

import yeti.vm.IDataType;
import yeti.vm.IValue;
import yeti.vm.VMException;
import yeti.vm.data.ArrayValue;
import yeti.vm.data.BooleanValue;
import yeti.vm.data.DataType;
import yeti.vm.data.DoubleValue;
import yeti.vm.data.IList;
import yeti.vm.data.IListDataType;
import yeti.vm.data.ListDataType;
import yeti.vm.data.LongValue;
import yeti.vm.data.NullValue;
import yeti.vm.data.PrimitiveValue;
import yeti.vm.data.StringValue;

/**
 * Helper methods to convert between internal yeti and external Java representation.
 * Primitive values are exchanged as wrapped classes from java.lang (String maps directly).
 *
 */
public class Convert {
	
	/** Invalid hint */
	public static final int HINT_INVALID = 0;
	// Scalar hints
	/** Byte hint */
	public static final int HINT_BYTE = 1;
	/** Short hint */
	public static final int HINT_SHORT = 2;
	/** Character hint */
	public static final int HINT_CHAR = 3;
	/** Integer hint */
	public static final int HINT_INT = 4;
	/** Long hint */
	public static final int HINT_LONG = 5;
	/** Float hint */
	public static final int HINT_FLOAT = 6;
	/** Double hint */
	public static final int HINT_DOUBLE = 7;
	/** String hint */
	public static final int HINT_STRING = 8;
	/** Boolean hint */
	public static final int HINT_BOOL = 9;
	/** Arbitrary IValue hint */
	public static final int HINT_IVAL = 10;
	/** Null hint (only to signal nulls) */
	public static final int HINT_NULL = 11;
	/** Bit flag marking array hints */
	public static final int HINT_ARRAY = 256;
	
	/**
	 * Retrieves the internal yeti type represented by given hint.
	 * @param hint One of HINT_* constants (except HINT_NULL).
	 * @return Data type corresponding to given hint.
	 * @throws VMException If hint is invalid.
	 */
	public static IDataType getInternalType(int hint) {
		// All integer-like hints collapse to the yeti long type and both floating hints to double,
		// so the original width is lost. Array hints match as the scalar value plus 256; for
		// example, HINT_INT + HINT_ARRAY is 260.
		switch (hint) {
			case HINT_BYTE:
			case HINT_SHORT:
			case HINT_CHAR:
			case HINT_INT:
			case HINT_LONG:
				return DataType.TYPE_LONG;
			case HINT_FLOAT:
			case HINT_DOUBLE:
				return DataType.TYPE_DOUBLE;
			case HINT_STRING:
				return DataType.TYPE_STRING;
			case HINT_BOOL:
				return DataType.TYPE_BOOLEAN;
			// IVAL and NULL have no fixed yeti type, so callers get null rather than an exception
			// and must cope with it.
			case HINT_IVAL:
			case HINT_NULL:
				return null;
			case HINT_BYTE + HINT_ARRAY:
			case HINT_SHORT + HINT_ARRAY:
			case HINT_CHAR + HINT_ARRAY:
			case HINT_INT + HINT_ARRAY:
			case HINT_LONG + HINT_ARRAY:
				return ListDataType.TYPE_LONG_LIST;
			case HINT_FLOAT + HINT_ARRAY:
			case HINT_DOUBLE + HINT_ARRAY:
				return ListDataType.TYPE_DOUBLE_LIST;
			case HINT_STRING + HINT_ARRAY:
				return ListDataType.TYPE_STRING_LIST;
			case HINT_BOOL + HINT_ARRAY:
				return ListDataType.TYPE_BOOLEAN_LIST;
			// Among the untyped hints only HINT_IVAL has an array form; HINT_NULL + HINT_ARRAY,
			// HINT_INVALID and any other number fall through to the exception below.
			case HINT_IVAL + HINT_ARRAY:
				return ListDataType.TYPE_GENERIC_LIST;
		}
		throw new VMException("Cannot convert hint " + hint + " to internal data type - invalid hint");
	}
	
	/**
	 * Determines hint corresponding to given class.
	 * @param clazz Class to determine hint for.
	 * @return One of HINT_* constants, possibly combined with HINT_ARRAY.
	 */
	public static int getHint(Class<? extends Object> clazz) {
		// Since the wrapper classes are final, these isAssignableFrom checks match only the exact
		// class, and only the IValue checks accept subtypes. A wrapper and its primitive share one
		// hint, and arrays of either share the array hint, so byte[] and Byte[] both yield 257.
		// Any other class, Object included, gives HINT_INVALID.
		if (clazz == null || void.class.isAssignableFrom(clazz))
			return HINT_NULL;
		else if (Byte.class.isAssignableFrom(clazz) || byte.class.isAssignableFrom(clazz))
			return HINT_BYTE;
		else if (Byte[].class.isAssignableFrom(clazz) || byte[].class.isAssignableFrom(clazz))
			return HINT_BYTE + HINT_ARRAY;
		else if (Short.class.isAssignableFrom(clazz) || short.class.isAssignableFrom(clazz))
			return HINT_SHORT;
		else if (Short[].class.isAssignableFrom(clazz) || short[].class.isAssignableFrom(clazz))
			return HINT_SHORT + HINT_ARRAY;
		else if (Character.class.isAssignableFrom(clazz) || char.class.isAssignableFrom(clazz))
			return HINT_CHAR;
		else if (Character[].class.isAssignableFrom(clazz) || char[].class.isAssignableFrom(clazz))
			return HINT_CHAR + HINT_ARRAY;
		else if (Integer.class.isAssignableFrom(clazz) || int.class.isAssignableFrom(clazz))
			return HINT_INT;
		else if (Integer[].class.isAssignableFrom(clazz) || int[].class.isAssignableFrom(clazz))
			return HINT_INT + HINT_ARRAY;
		else if (Long.class.isAssignableFrom(clazz) || long.class.isAssignableFrom(clazz))
			return HINT_LONG;
		else if (Long[].class.isAssignableFrom(clazz) || long[].class.isAssignableFrom(clazz))
			return HINT_LONG + HINT_ARRAY;
		else if (Float.class.isAssignableFrom(clazz) || float.class.isAssignableFrom(clazz))
			return HINT_FLOAT;
		else if (Float[].class.isAssignableFrom(clazz) || float[].class.isAssignableFrom(clazz))
			return HINT_FLOAT + HINT_ARRAY;
		else if (Double.class.isAssignableFrom(clazz) || double.class.isAssignableFrom(clazz))
			return HINT_DOUBLE;
		else if (Double[].class.isAssignableFrom(clazz) || double[].class.isAssignableFrom(clazz))
			return HINT_DOUBLE + HINT_ARRAY;
		else if (String.class.isAssignableFrom(clazz))
			return HINT_STRING;
		else if (String[].class.isAssignableFrom(clazz))
			return HINT_STRING + HINT_ARRAY;
		else if (Boolean.class.isAssignableFrom(clazz) || boolean.class.isAssignableFrom(clazz))
			return HINT_BOOL;
		else if (Boolean[].class.isAssignableFrom(clazz) || boolean[].class.isAssignableFrom(clazz))
			return HINT_BOOL + HINT_ARRAY;
		else if (IValue.class.isAssignableFrom(clazz))
			return HINT_IVAL;
		else if (IValue[].class.isAssignableFrom(clazz))
			return HINT_IVAL + HINT_ARRAY;
		else
			return HINT_INVALID;
	}
	
	/**
	 * Converts internal yeti representation of a scalar to wrapped java value accoding to hint.
	 * @param value IValue to convert.
	 * @param hint Hint (requested java type), one of HINT_* constants (excluding HINT_ARRAY).
	 * @return Converted value.
	 * @throws VMException If conversion fails.
	 */
	public static Object convertScalar(IValue value, int hint) {
		// The assert runs only with assertions enabled; without them an array hint reaches the
		// switch and ends in the default branch.
		assert (hint& HINT_ARRAY)==0: "Not a scalar";
		// A missing value and a yeti null both become Java null whatever the hint, so callers must
		// expect null even for numeric hints.
		if (value == null || value.isNull())
			return null;
		// Values that are not PrimitiveValue fail the cast, and the catch turns that, or any parse
		// failure, into a VMException naming the value and hint.
		try {
			switch (hint) {
				// Narrowing casts keep only the low bits: a parsed long of 300 becomes the byte 44
				// (300 minus 256), and short, char and int wrap the same way.
				case HINT_BYTE:
					return new Byte((byte)((PrimitiveValue)value).parseLongValue());
				case HINT_SHORT:
					return new Short((short)((PrimitiveValue)value).parseLongValue());
				case HINT_CHAR:
					return new Character((char)((PrimitiveValue)value).parseLongValue());
				case HINT_INT:
					return new Integer((int)((PrimitiveValue)value).parseLongValue());
				case HINT_LONG:
					return new Long(((PrimitiveValue)value).parseLongValue());
				case HINT_FLOAT:
					return new Float((float)((PrimitiveValue)value).parseDoubleValue());
				case HINT_DOUBLE:
					return new Double(((PrimitiveValue)value).parseDoubleValue());
				case HINT_STRING:
					return ((PrimitiveValue)value).stringValue();
				// Boolean goes through IValue.booleanValue instead of the PrimitiveValue cast, so
				// any value kind is accepted here.
				case HINT_BOOL:
					return new Boolean(value.booleanValue());
				case HINT_IVAL:
					return value;
				case HINT_NULL:
					return null;
				// Because this throw sits inside the try, the handler below catches it and rewraps
				// it with the numeric hint.
				default:
					throw new VMException("Cannot convert value " + value + " from internal representation - invalid hint");	
			}
		} catch (Exception ex) {
			throw new VMException("Cannot convert value " + value + " to type " + hint, ex);
		}
	}
	
	/**
	 * Converts internal yeti representation to wrapped java value accoding to hint.
	 * @param value IValue to convert.
	 * @param hint Hint (requested java type), one of HINT_* constants.
	 * @return Converted value.
	 * @throws VMException If conversion fails.
	 */
	public static Object convert(IValue value, int hint) {
		// The null check runs before any hint test, so a null value returns null even when scalar
		// and array would otherwise mismatch.
		if (value == null || value.isNull())
			return null;
		try {
			// The HINT_ARRAY bit picks one of three paths: scalar hint, array hint with a yeti
			// list, or array hint with a single value.
			if ((hint& HINT_ARRAY) == 0) {
				if (value.isList()) {
					throw new VMException("Cannot convert array into a scalar");
				} else {
					return convertScalar(value, hint);
				}
			} else if (value.isList()) {
				// Each array is sized from count() and filled in iteration order, so the index
				// relies on the iterator yielding exactly count() elements. Any element that is
				// not a PrimitiveValue fails the whole conversion through the catch.
				switch (hint& ~HINT_ARRAY) {
					case HINT_BYTE: {
						byte rv[] = new byte[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							// Elements truncate as in convertScalar, so an element of 300 becomes
							// 44.
							rv[index++] = (byte)((PrimitiveValue)val).parseLongValue();
						}
						return rv;
					}
					case HINT_SHORT: {
						short rv[] = new short[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = (short)((PrimitiveValue)val).parseLongValue();
						}
						return rv;
					}
					case HINT_CHAR: {
						char rv[] = new char[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = (char)((PrimitiveValue)val).parseLongValue();
						}
						return rv;
					}
					case HINT_INT: {
						int rv[] = new int[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = (int)((PrimitiveValue)val).parseLongValue();
						}
						return rv;
					}
					case HINT_LONG: {
						long rv[] = new long[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = ((PrimitiveValue)val).parseLongValue();
						}
						return rv;
					}
					case HINT_FLOAT: {
						float rv[] = new float[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = (float)((PrimitiveValue)val).parseDoubleValue();
						}
						return rv;
					}
					case HINT_DOUBLE: {
						double rv[] = new double[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = ((PrimitiveValue)val).parseDoubleValue();
						}
						return rv;
					}
					case HINT_STRING: {
						String rv[] = new String[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = ((PrimitiveValue)val).stringValue();
						}
						return rv;
					}
					// Booleans use IValue.booleanValue, so unlike the other cases the elements
					// need not be PrimitiveValue.
					case HINT_BOOL: {
						boolean rv[] = new boolean[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = val.booleanValue();
						}
						return rv;
					}
					// The result is a new array, but it holds the same element objects as the
					// list.
					case HINT_IVAL: {
						IValue rv[] = new IValue[((IList)value).count()];
						int index = 0;
						for (IValue val: (IList)value) {
							rv[index++] = val;
						}
						return rv;
					}
					// HINT_NULL and HINT_INVALID combined with the array bit reach this default.
					default:
						throw new VMException("Cannot convert value " + value + " to external representation");
				}
			} else {
				// A single value under an array hint becomes a one-element array. These are
				// wrapper arrays such as Integer[], not the int[] the list path returns, so a
				// caller may receive either form.
				Object singleValue = convertScalar(value, hint &~ HINT_ARRAY);
				switch (hint& ~HINT_ARRAY) {
					case HINT_BYTE:
						return new Byte[] { (Byte)singleValue };
					case HINT_SHORT:
						return new Short[] { (Short)singleValue };
					case HINT_CHAR:
						return new Character[] { (Character)singleValue };
					case HINT_INT:
						return new Integer[] { (Integer)singleValue };
					case HINT_LONG:
						return new Long[] { (Long)singleValue };
					case HINT_FLOAT:
						return new Float[] { (Float)singleValue };
					case HINT_DOUBLE:
						return new Double[] { (Double)singleValue };
					case HINT_STRING:
						return new String[] { (String)singleValue };
					case HINT_BOOL:
						return new Boolean[] { (Boolean)singleValue };
					// The original IValue is wrapped unchanged.
					case HINT_IVAL:
						return new IValue[] { value };
					// With HINT_NULL the result is null rather than an array.
					case HINT_NULL:
						return null;
					default:
						throw new VMException("Cannot convert value " + value + " from internal representation - invalid hint");	
				}
			}
		} catch (Exception ex) {
			throw new VMException("Cannot convert value " + value + " to type " + hint, ex);			
		}	
	}

	/**
	 * Converts java value to internal yeti representation.
	 * @param object Java value.
	 * @param hint Hint corresponding to the object.
	 * @return Yeti representation of given value.
	 * @throws VMException If given type cannot be converted.
	 */
	public static IValue convertScalar(Object object, int hint) {
		// Java null maps to the shared yeti null singleton.
		if (object == null)
			return NullValue.singleton();
		// HINT_INVALID (0) means the hint is inferred from the runtime class. An inferred array
		// hint, such as 260 for int[], matches no case and ends in the exception below.
		if (hint == HINT_INVALID)
			hint = getHint(object.getClass());
		switch (hint) {
			// Every whole-number hint goes through Number.longValue, so any Number is accepted; a
			// Double 2.9 under HINT_INT becomes 2. There is no try block here, so a mismatched
			// object escapes as a ClassCastException.
			case HINT_BYTE:
			case HINT_SHORT:
			case HINT_INT:
			case HINT_LONG:
				return new LongValue(((Number)object).longValue());
			// Character is not a Number, so it takes its own branch; 'A' becomes 65.
			case HINT_CHAR:
				return new LongValue((long)((Character)object).charValue());
			case HINT_FLOAT:
			case HINT_DOUBLE:
				return new DoubleValue(((Number)object).doubleValue());
			case HINT_STRING:
				return new StringValue((String)object);
			case HINT_BOOL:
				return new BooleanValue(((Boolean)object).booleanValue());
			// An IValue passes through as the same object.
			case HINT_IVAL:
				return (IValue)object;
			case HINT_NULL:
				return NullValue.singleton();
		}
		throw new VMException("Cannot convert value " + object + " to internal representation");		
	}
	
	
	/**
	 * Converts java value to internal yeti representation.
	 * @param object Java value.
	 * @param hint Hint corresponding to the object.
	 * @return Yeti representation of given value.
	 * @throws VMException If given type cannot be converted.
	 */
	public static IValue convert(Object object, int hint) {
		if (object == null)
			return NullValue.singleton();
		// Unlike the scalar overload, this method wraps every failure, including the array casts
		// below and errors from the scalar path, in a VMException naming the hint.
		try {
			IValue rv;
			if ((hint& HINT_ARRAY)==0) {
				rv = convertScalar(object, hint);
			} else {
				// The list type comes from getInternalType, which gives the generic list for
				// HINT_IVAL + HINT_ARRAY. For an unmapped array hint it throws before any element
				// is read.
				ArrayValue av = new ArrayValue((IListDataType)getInternalType(hint));
				rv = av;
				// Each case casts to the matching Java array type and appends elements in array
				// order, so the yeti list keeps the Java ordering; numeric elements widen into
				// LongValue or DoubleValue.
				switch (hint& ~HINT_ARRAY) {
					case HINT_BYTE:
						for (byte val: (byte[])object) {
							av.add(new LongValue(val));
						}
						break;
					case HINT_SHORT:
						for (short val: (short[])object) {
							av.add(new LongValue(val));
						}
						break;
					case HINT_CHAR:
						for (char val: (char[])object) {
							av.add(new LongValue(val));
						}
						break;
					case HINT_INT:
						for (int val: (int[])object) {
							av.add(new LongValue(val));
						}
						break;
					case HINT_LONG:
						for (long val: (long[])object) {
							av.add(new LongValue(val));
						}
						break;
					case HINT_FLOAT:
						for (float val: (float[])object) {
							av.add(new DoubleValue(val));
						}
						break;
					case HINT_DOUBLE:
						for (double val: (double[])object) {
							av.add(new DoubleValue(val));
						}
						break;
					case HINT_STRING:
						for (String val: (String[])object) {
							av.add(new StringValue(val));
						}
						break;
					case HINT_BOOL:
						for (boolean val: (boolean[])object) {
							av.add(new BooleanValue(val));
						}
						break;
					case HINT_IVAL:
						// IValue elements are added as-is, sharing the objects with the input
						// array.
						for (IValue val: (IValue[])object) {
							av.add(val);
						}
						break;
					default:
						throw new VMException("Cannot convert value " + object + " to internal representation");		
				} 
			}
			return rv;
		} catch (Exception e) {
			throw new VMException("Cannot convert value " + object + " to internal type " + hint, e);
		}
	}
	
	/** Retrieves Yeti integer. */
	public static IValue yetiValue(int val) {
		// The int widens to long, because yeti holds integers as LongValue.
		return new LongValue(val);
	}

	/** Converts argument to integer. */
	public static int intValue(IValue val)	{
		// Null folds to 0 and a primitive is cast to int. A list yields its first element,
		// converted recursively, or 0 when it is empty; any other value throws. For example, the
		// list [7, 9] gives 7.
		if (val == null || val.isNull())
			return 0;
		// The cast to int keeps only the low 32 bits of a long outside int range.
		if (val.getType().isPrimitive())
			return (int)((PrimitiveValue)val).longValue();
		if (val.isList()) {
			IList list = (IList)val;
			// The loop returns on its first pass, so only the head is read, and nested lists
			// recurse down to their first scalar.
			for (IValue v: list) {
				return intValue(v);
			}
			return 0;
		} else {
			throw new VMException("Cannot convert " + val + " to integer");
		}
	}

	/** Converts argument to integer array. */
	public static int[] intArrayValue(IValue val) {
		// A primitive becomes a one-element array and an empty list becomes null rather than an
		// empty array, so callers cannot tell an empty list from an absent one.
		if (val == null || val.isNull())
			return null;
		if (val.getType().isPrimitive())
			return new int[] { (int)((PrimitiveValue)val).longValue() };
	    if (!val.isList())
	    	throw new VMException("Cannot convert " + val + " to integer");
	    IList list = (IList)val;
	    if (list.count() == 0)
	    	return null;
	    int[] rv = new int[list.count()];
	    int index = 0;
	    // Elements go through intValue, so a nested list contributes its first element and a yeti
	    // null element becomes 0.
	    for (IValue v: list)
	    	rv[index++] = intValue(v);
	    return rv;
	}
	
	/** Retrieves Yeti integer array. */
	public static IValue yetiValue(int[] val) {
		// A null Java array becomes the yeti null singleton, while an empty array gives an empty
		// long list.
		if (val != null) {
			ArrayValue av = new ArrayValue(ListDataType.TYPE_LONG_LIST);
			for (int i=0; i<val.length; ++i) {
				av.add(new LongValue(val[i]));
			}
			return av;
		} else {
			return NullValue.singleton();
		}		
	}
	
	/** Retrieves Yeti integer. */
	public static IValue yetiValue(long val) {
		return new LongValue(val);
	}

	/** Converts argument to long. */
	public static long longValue(IValue val) {
		// Follows the same rules as intValue without the narrowing cast.
		if (val == null || val.isNull())
			return 0;
		if (val.getType().isPrimitive())
			return ((PrimitiveValue)val).longValue();
		if (val.isList()) {
			IList list = (IList)val;
			for (IValue v: list) {
				return longValue(v);
			}
			return 0;
		} else {
			throw new VMException("Cannot convert " + val + " to integer");
		}
	}

	/** Converts argument to long array. */
	public static long[] longArrayValue(IValue val)	{
		// Follows the same rules as intArrayValue, including null for an empty list.
		if (val == null || val.isNull())
			return null;
		if (val.getType().isPrimitive())
			return new long[] { ((PrimitiveValue)val).longValue() };
	    if (!val.isList())
	    	throw new VMException("Cannot convert " + val + " to integer");
	    IList list = (IList)val;
	    if (list.count() == 0)
	    	return null;
	    long[] rv = new long[list.count()];
	    int index = 0;
	    for (IValue v: list)
	    	rv[index++] = longValue(v);
	    return rv;
	}
	
	/** Retrieves Yeti integer array. */
	public static IValue yetiValue(long[] val) {
		if (val != null) {
			ArrayValue av = new ArrayValue(ListDataType.TYPE_LONG_LIST);
			for (int i=0; i<val.length; ++i) {
				av.add(new LongValue(val[i]));
			}
			return av;
		} else {
			return NullValue.singleton();
		}		
	}
	
	/** Retrieves Yeti string. */
	public static IValue yetiValue(String val) {
		return new StringValue(val);
	}

	/** Converts argument to String. */
	public static String stringValue(IValue val)	{
		// Null and empty lists give null rather than an empty string, and a list gives its first
		// element's string.
		if (val == null || val.isNull())
			return null;
		if (val.getType().isPrimitive())
			return ((PrimitiveValue)val).stringValue();
		if (val.isList()) {
			IList list = (IList)val;
			for (IValue v: list) {
				return stringValue(v);
			}
			return null;
		} else {
			throw new VMException("Cannot convert " + val + " to a string");
		}
	}

	/** Converts argument to String array. */
	public static String[] stringArrayValue(IValue val) {
		// Elements go through stringValue, so yeti nulls inside the list stay Java null entries.
		if (val == null || val.isNull())
			return null;
		if (val.getType().isPrimitive())
			return new String[] { ((PrimitiveValue)val).stringValue() };
	    if (!val.isList())
	    	throw new VMException("Cannot convert " + val + " to a string array");
	    IList list = (IList)val;
	    if (list.count() == 0)
	    	return null;
	    String[] rv = new String[list.count()];
	    int index = 0;
	    for (IValue v: list)
	    	rv[index++] = stringValue(v);
	    return rv;
	}
	
	/** Retrieves Yeti String array. */
	public static IValue yetiValue(String[] val) {
		if (val != null) {
			ArrayValue av = new ArrayValue(ListDataType.TYPE_STRING_LIST);
			for (int i=0; i<val.length; ++i) {
				av.add(new StringValue(val[i]));
			}
			return av;
		} else {
			return NullValue.singleton();
		}		
	}
	
	/** Retrieves Yeti boolean. */
	public static IValue yetiValue(boolean val) {
		return new BooleanValue(val);
	}

	/** Converts argument to boolean. */
	public static boolean booleanValue(IValue val) {
		// Null and empty lists are false and a primitive uses its own booleanValue. A list uses
		// its first element, and any other non-null value counts as true instead of throwing.
		if (val == null || val.isNull())
			return false;
		if (val.getType().isPrimitive()) {
			return ((PrimitiveValue)val).booleanValue();
		}
		if (val.isList()) {
			IList list = (IList)val;
			for (IValue v: list) {
				return booleanValue(v);
			}
			return false;
		} else {
			return true;				
		}
	}

	/** Converts argument to boolean array. */
	public static boolean[] booleanArrayValue(IValue val)	{
		// Elements go through booleanValue, and an empty list gives null rather than an empty
		// array.
		if (val == null || val.isNull())
			return null;
		if (val.getType().isPrimitive())
			return new boolean[] { ((PrimitiveValue)val).booleanValue() };
	    if (!val.isList())
	    	throw new VMException("Cannot convert " + val + " to integer");
	    IList list = (IList)val;
	    if (list.count() == 0)
	    	return null;
	    boolean[] rv = new boolean[list.count()];
	    int index = 0;
	    for (IValue v: list)
	    	rv[index++] = booleanValue(v);
	    return rv;
	}
	
	/** Retrieves Yeti boolean array. */
	public static IValue yetiValue(boolean[] val) {
		if (val != null) {
			ArrayValue av = new ArrayValue(ListDataType.TYPE_BOOLEAN_LIST);
			for (int i=0; i<val.length; ++i) {
				av.add(new BooleanValue(val[i]));
			}
			return av;
		} else {
			return NullValue.singleton();
		}		
	}
	
	/** Simply null check. */
	public static IValue yetiValue(IValue val) {
		// Only Java null is replaced, so an IValue that already reports isNull is returned
		// unchanged.
		return val != null ? val : NullValue.singleton();
	}
	
	/** Simply null check. */
	public static IValue objectValue(IValue val) {
		// Reverses yetiValue(IValue): a yeti null becomes Java null.
		return val == null || val.isNull() ? null : val;
	}

	/** Converts argument to IValue array. */
	public static IValue[] objectArrayValue(IValue val) {
		// A non-list value is wrapped in a one-element array. List elements pass through
		// objectValue, so yeti nulls inside the list become Java null entries.
		if (val == null || val.isNull())
			return null;
	    if (!val.isList())
	    	return new IValue[] { val };
	    if (!val.isList())
	    	throw new VMException("Cannot convert " + val + " to integer");
	    IList list = (IList)val;
	    // An empty list gives null rather than an empty array.
	    if (list.count() == 0)
	    	return null;
	    IValue[] rv = new IValue[list.count()];
	    int index = 0;
	    for (IValue v: list)
	    	rv[index++] = objectValue(v);
	    return rv;
	}
	
	/** Retrieves Yeti IValue array. */
	public static IValue yetiValue(IValue[] val) {
		// Elements are added exactly as given, so Java null entries are not replaced by the null
		// singleton.
		if (val != null) {
			ArrayValue av = new ArrayValue(ListDataType.TYPE_GENERIC_LIST);
			for (int i=0; i<val.length; ++i) {
				av.add(val[i]);
			}
			return av;
		} else {
			return NullValue.singleton();
		}		
	}
	
}
