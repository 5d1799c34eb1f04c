/*
 * Marks an entity field whose value is stored as a table column; kept at run time so reflection
 * can read it.
 */
package com.dorsatro.hdtaxi.util.sqlite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 存入表中的字段；name 为空时取字段名，primary 标记主键 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String name() default "";

	boolean primary() default false;
}
