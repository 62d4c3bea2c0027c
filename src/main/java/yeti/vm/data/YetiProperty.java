/*
 * Runtime-retained marker on fields that ObjectDataType exposes as properties. A blank name falls
 * back to the field name.
 */
package yeti.vm.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface YetiProperty {
	
	/**
	 * When false, assigning to the exposed field throws a VMException.
	 */
	boolean writeable() default true;
	String name() default "";
	
}
