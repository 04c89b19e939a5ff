/*
 * Stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), which no package registry serves:
 * only the members that the library calls.
 */
package org.freepascal.rtl;

/**
 * The base of Pascal records, and so of the frames that hold a routine's nested variables.
 */
public abstract class FpcBaseRecordType
{
}
