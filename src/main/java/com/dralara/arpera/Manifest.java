/*
 * Exposes the package's C2D_MESSAGE permission name as a constant for code.
 */
package com.dralara.arpera;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.dralara.arpera.permission.C2D_MESSAGE";
	}
}
