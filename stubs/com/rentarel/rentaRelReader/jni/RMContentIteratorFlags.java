// Stands in for the native rendering SDK's content-iterator flags.
package com.rentarel.rentaRelReader.jni;

public class RMContentIteratorFlags {
	public static final int NONE = 0;
}
