/*
 * Exposes one permission name as a compile-time string constant inside a nested holder class.
 */
package com.gallero;

@SuppressWarnings("nls")
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.gallero.permission.C2D_MESSAGE";
	}
}
