/*
 * Stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), which no package registry serves:
 * only the members that the library calls.
 */
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A procedural variable: a method found by reflection on an instance (an event handler), or a
 * static method of a class; a virtual class method gets the class as its first argument.
 */
public class FpcBaseProcVarType
{
	public TMethod method = new TMethod();

	public FpcBaseProcVarType()
	{
	}

	public FpcBaseProcVarType(TMethod meth)
	{
		method.code = meth.code;
		method.data = meth.data;
	}

	public FpcBaseProcVarType(Object inst, String methodName, Class<?>[] argTypes)
	{
		Class<?> c = inst instanceof Class ? (Class<?>)inst : inst.getClass();
		for (; c != null && method.code == null; c = c.getSuperclass())
		{
			try
			{
				method.code = c.getDeclaredMethod(methodName, argTypes);
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		if (method.code == null)
			throw new IllegalArgumentException("No method " + methodName);
		method.code.setAccessible(true);
		method.data = inst;
	}

	public void fpcDeepCopy(FpcBaseProcVarType dest)
	{
		dest.method.code = method.code;
		dest.method.data = method.data;
	}

	protected final Object invokeObjectFunc(Object[] args)
	{
		Method m = method.code;
		try
		{
			if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length + 1)
			{
				Object[] all = new Object[args.length + 1];
				all[0] = method.data;
				System.arraycopy(args, 0, all, 1, args.length);
				return m.invoke(null, all);
			}
			return m.invoke(method.data, args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			throw new RuntimeException(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
}
