// Stands in for the native rendering SDK's hit-test flags.
package com.rentarel.rentaRelReader.jni;

public class RMHitTestFlags {
	/** Only a point on a character hits it. */
	public static final int NONE = 0;
	/** A point beside a line's text hits the nearest character of that line. */
	public static final int SELECT = 1;
}
