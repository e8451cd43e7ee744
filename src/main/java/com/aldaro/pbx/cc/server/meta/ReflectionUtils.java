/*
 * Static helpers for reflective mapping: looking up a field's @Column name and finding a bean
 * property descriptor by name.
 */
package com.aldaro.pbx.cc.server.meta;

import java.beans.PropertyDescriptor;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** The @Column name of a field of the class; IllegalArgumentException for any other name. */
	public static String getColumnName(Class<?> c, String fieldName) {
		try {
			// getDeclaredField sees only the fields declared by c itself, so an inherited field,
			// like one without @Column, ends in the exception below.
			Column column = c.getDeclaredField(fieldName).getAnnotation(Column.class);
			if (column != null) {
				return column.name();
			}
		} catch (NoSuchFieldException e) {
		}
		throw new IllegalArgumentException("No column for field [" + fieldName + "] of " + c.getSimpleName());
	}

	public static PropertyDescriptor findPropertyDescrByName(PropertyDescriptor[] pds, String name) {
		// Linear search returning the first descriptor with an exactly equal name, or null when
		// none matches.
		for (PropertyDescriptor pd : pds) {
			if (pd.getName().equals(name)) {
				return pd;
			}
		}
		return null;
	}
}
