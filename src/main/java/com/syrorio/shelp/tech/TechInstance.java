package com.syrorio.shelp.tech;

/**
 * HELPUI_INSTANCE is set by the static initialiser of TechHelpUi.
 */
public class TechInstance {
	//Singleton instance, held through its interface.
	public static TechUIInterface TECH_UI_INSTANCE = null;

	//Singleton instance, held through its interface.
	public static TechHelpUIInterface HELPUI_INSTANCE = null;
}
