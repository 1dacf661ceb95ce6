/*
 * Collects the values of a class's public static int fields by reflection, skipping every other
 * field, and returns them trimmed to the number found.
 */
package com.brarotra.framework.utilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Reads the resource ids of a resource class such as R.drawable: every public static int field.
 */
public class ResourceIds
{
	public static int[] of(Class resourceClass)
	{
		// getFields gives only public fields, inherited ones included, so non-public ids are never
		// seen.
		Field[] fields = resourceClass.getFields();
		int[] ids = new int[fields.length];
		int count = 0;
		for (Field field : fields)
		{
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class)
				continue;
			try
			{
				// Static, so no instance is needed; an access error becomes an unchecked
				// IllegalStateException.
				ids[count++] = field.getInt(null);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// A class with three int fields and one String field gives an array of three.
		return Arrays.copyOf(ids, count);
	}
}
