package com.MiraLor.MeganTheeStallion.latestsong;

/**
 * Navigation under way between screens; a screen started from the dashboard clears it.
 */
public final class NavigationState {

	public static boolean pending;
	public static int count;

	private NavigationState() {
	}
}
