package com.gmail.heagoo.common;

import java.lang.reflect.Method;

/**
 * Creates objects and calls methods by class name, so that a class left out of a build (such as
 * the ad manager) is only a soft dependency.
 */
public class RefInvoke {

	/**
	 * Throws when the class, the constructor or the construction fails.
	 */
	public static Object createInstance(String className, Class<?>[] paramTypes,
			Object[] params) throws Exception {
		Class<?> cls = Class.forName(className);
		return cls.getConstructor(paramTypes).newInstance(params);
	}

	/**
	 * Returns what the method returns, or null when it cannot be found or fails.
	 */
	public static Object invokeMethod(String className, String methodName,
			Object target, Class<?>[] paramTypes, Object[] params) {
		try {
			Class<?> cls = Class.forName(className);
			Method method = cls.getMethod(methodName, paramTypes);
			return method.invoke(target, params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
