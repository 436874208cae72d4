/*
 * Provides a static InitSophinx entry point whose body does nothing.
 */
package com.u8.sdk.plugin;

public class SophinxTool {
	
	public static void InitSophinx(){

	}

}
