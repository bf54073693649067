// Stand-in for zinutils' Reflection (the maker's utility library, not fetched): sets a field, private or inherited.
package org.zinutils.reflection;

import java.lang.reflect.Field;

import org.zinutils.exceptions.WrappedException;

public class Reflection {
	public static void setField(Object obj, String name, Object value) {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(obj, value);
				return;
			} catch (NoSuchFieldException ex) {
				// look in the superclass
			} catch (IllegalAccessException ex) {
				throw WrappedException.wrap(ex);
			}
		}
		throw new IllegalArgumentException("there is no field " + name + " in " + obj.getClass());
	}
}
