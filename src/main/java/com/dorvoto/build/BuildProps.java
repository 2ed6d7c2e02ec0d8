package com.dorvoto.build;

import com.dorvoto.R;

/**
 * This class is used to save build properties. If you want to set up
 * other options for different types of builds, this is the place!
 * 
 */
public class BuildProps {

	/**
	 * Holds a string resource id to be resolved, not the server address text.
	 */
	public static int SERVER_ADDRESS = R.string.marvel_live_server;

	public static boolean DEBUG = false;
	
	public static boolean PROXY = false;
	public static String PROXY_IP = null;
}
