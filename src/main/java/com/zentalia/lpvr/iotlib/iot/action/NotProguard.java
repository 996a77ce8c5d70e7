/*
 * Member-less marker annotation for types, methods, constructors, fields and local variables, kept
 * in class files but not at runtime.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR,ElementType.FIELD,ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.CLASS)
public @interface NotProguard {
}
