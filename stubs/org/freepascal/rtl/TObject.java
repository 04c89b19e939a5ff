/*
 * Stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), which no package registry serves:
 * only the members that the library calls.
 */
package org.freepascal.rtl;

/**
 * The root class of Pascal objects: Free() releases an instance through its virtual destructor.
 */
public class TObject
{
	public TObject()
	{
	}

	public void Destroy()
	{
	}

	public final void Free()
	{
		Destroy();
	}
}
