/*
 * Annotation kept at run time so reflection can map a field to its column name; typeResolver names
 * the TypeResolver that reads the value, ObjectResolver unless set.
 */
package com.aldaro.pbx.cc.server.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The table column that a field is read from, and how its value is read.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	String name();

	Class<? extends TypeResolver<?>> typeResolver() default TypeResolver.ObjectResolver.class;

}
