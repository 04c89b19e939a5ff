/*
 * Stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), which no package registry serves:
 * only the members that the library calls.
 */
package org.freepascal.rtl;

/**
 * A method pointer: the method (code) and the instance or class it is called on (data). An
 * unassigned one has code null.
 */
public class TMethod
{
	public java.lang.reflect.Method code;
	public Object data;
}
