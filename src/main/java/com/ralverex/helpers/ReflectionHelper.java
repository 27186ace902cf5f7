/*
 * Finds the name of a static final int or long constant in a class from its value, for turning
 * numeric codes into readable text. Lookups go through one static instance whose map holds, per
 * class, a value-to-name table built by reflection on first request, so each class is scanned
 * once. Unknown values give an empty string rather than null.
 */
package com.ralverex.helpers;

import android.support.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectionHelper
{
	private static final IntStaticFinalFieldNames _intStaticFinalFieldNames = new IntStaticFinalFieldNames();

	@NonNull
	public static String GetClassIntStaticFinalFieldNameByValue(Class<?> clazz, int staticFieldValue)
	{
		return _intStaticFinalFieldNames.GetNameByValue(clazz, staticFieldValue);
	}

	/**
	 * getDeclaredFields covers fields of any visibility declared in this class itself, not
	 * inherited ones.
	 */
	private static List<Field> GetClassStaticFinalFields(Class<?> clazz)
	{
		Field[] declaredFields = clazz.getDeclaredFields();
		List<Field> staticFields = new ArrayList<>();
		for (Field field : declaredFields)
		{
			if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
			{
				staticFields.add(field);
			}
		}

		return staticFields;
	}

	private static class IntStaticFinalFieldNames
	{
		private final Map<Class<?>, Map<Integer, String>> _cachedIntStaticFinalFieldValues = new HashMap<>();

		private void Cache(Class<?> clazz)
		{
			Map<Integer, String> values = new HashMap<>();
			try
			{
				List<Field> finalStaticFields = GetClassStaticFinalFields(clazz);
				for (Field field : finalStaticFields)
				{
					if (field.getType() == int.class)
					{
						field.setAccessible(true);
						int value = field.getInt(null);
						// If two constants share a value, the one visited later overwrites the
						// earlier name.
						values.put(value, field.getName());
					}
					else if (field.getType() == long.class)
					{
						field.setAccessible(true);
						long value = field.getLong(null);
						// The cast keeps only the low 32 bits, so for example 4294967297L is
						// stored under key 1.
						values.put((int) value, field.getName());
					}
				}
			}
			catch (Exception e)
			{
				// ignore errors - cache the values collected so far
			}

			// The table is stored even when empty or cut short by an exception, so a class is
			// never scanned twice.
			_cachedIntStaticFinalFieldValues.put(clazz, values);
		}

		@NonNull
		public String GetNameByValue(Class<?> clazz, int staticFieldValue)
		{
			if (!_cachedIntStaticFinalFieldValues.containsKey(clazz))
			{
				Cache(clazz);
			}

			Map<Integer, String> values = _cachedIntStaticFinalFieldValues.get(clazz);
			String name;
			if (values == null)
			{
				name = "";
			}
			else
			{
				name = values.get(staticFieldValue);
				if (name == null)
				{
					name = "";
				}
			}

			return name;
		}
	}
}
