/*
 * Runtime-retained marker on methods that ObjectDataType exposes. An empty name means the Java
 * method name is used.
 */
package yeti.vm.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface YetiMethod {
	
	String name() default "";

}
