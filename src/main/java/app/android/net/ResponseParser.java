/*
 * Parses JSON with one shared Gson into generic types built at runtime from a raw class and its
 * type arguments.
 */
package app.android.net;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ResponseParser {
	private static Gson gson = new Gson();

	/**
	 * For example, fromJson(json, List.class, String.class) reads a List<String>; any parse
	 * failure is printed and null is returned.
	 */
	public static <T> T fromJson(String json, Class<T> clazz, Type... typeArguments) {
		try {
			ParameterizedType type = createParameterizedType(clazz, typeArguments);
			return gson.fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 通过反射获取传入的T所对应的Class
	 */
	public static Class getActualTypeClass(Class clazz, int idx) {
		// Reads the idx-th type argument a subclass gave its generic superclass; throws
		// ClassCastException if the superclass isn't parameterized or the argument isn't a plain
		// Class.
		ParameterizedType type = (ParameterizedType) clazz.getGenericSuperclass();
		return (Class) type.getActualTypeArguments()[idx];
	}

	private static ParameterizedType createParameterizedType(final Class rawType, final Type... typeArguments) {
		return new ParameterizedType() {

			@Override
			public Type getRawType() {
				return rawType;
			}

			@Override
			public Type[] getActualTypeArguments() {
				return typeArguments;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}
		};
	}
}
