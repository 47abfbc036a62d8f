/*
 * Shared names used by the installer: keys for Configuration's property map, the two OS
 * identifiers getOS returns, and the tag and attribute names read from config.xml. Configuration
 * implements this interface, so it refers to these names unqualified.
 */
package com.rallemex.tiny;

public interface Constants {
	public static final String CMD = "!run";
	
	public static final Long RUN = new Long(Long.MIN_VALUE);
	public static final Long CLEAN = new Long(Long.MAX_VALUE); 
	
	/** RCP mode flag */
	public static final String RCP_MODE = "RCP_MODE";

	/** Plugin mode flag */
	public static final String PLUGIN_MODE = "PLUGIN_MODE";	

	/** Run-time properties define */
	public static final String RCP_DIR = "RCP_DIR";
	/**
	 * getProperty never stores or reads this key from the map; it always answers it with the
	 * install directory.
	 */
	public static final String INST_DIR = "INST_DIR";
	public static final String ECLIPSE_DIR = "ECLIPSE_DIR";
	
	/** Configuration filename */
	public static final String CONFIG_FILE = "/config.xml";
	
	/** OS type */
	public static final String OS_WIN32 = "win32";
	/**
	 * getOS returns this value for every non-Windows system.
	 */
	public static final String OS_LINUX = "linux";

	public static final String T_wizard = "wizard";
	
	public static final String A_id = "id";
	public static final String A_os = "os";
	public static final String A_res = "res";
	public static final String A_name = "name";
	public static final String A_web = "web";
	public static final String A_path = "path";
	public static final String A_version = "version";
	public static final String A_executor = "executor";
	public static final String A_title = "title";
	public static final String A_label = "label";
	public static final String A_width = "width";
	public static final String A_height = "height";
	public static final String A_class = "class";
	public static final String A_callback = "callback";
	
	public static final String A_banner = "banner";
	
	public static final String A_depends = "depends";
	public static final String A_required = "required";
	public static final String A_selected = "selected";
	
}
