/*
 * Looks up a public method by name and exact parameter types on the target's runtime class, then
 * invokes it with the given arguments.
 */
package com.cylalix.tyblelib.utils;

import java.lang.reflect.Method;

/**
 * 按方法名反射调用对象的公有方法
 */
public class ReflectInvoker {

	public static Object invoke(String methodName, Object target,
			Object[] args, Class[] types) throws Exception {
		Method method = target.getClass().getMethod(methodName, types);
		return method.invoke(target, args);
	}
}
