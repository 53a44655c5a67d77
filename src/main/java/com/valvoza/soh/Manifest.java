/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.valvoza.soh;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.valvoza.soh.permission.C2D_MESSAGE";
	}
}
