package com.rallemex.tiny;

import java.io.File;
import java.io.IOException;

/**
 * Basic RCP application call back
 */
public class AppCallback implements InstallCallback
{
	private Configuration config;

	/* (non-Javadoc)
	 * @see com.rallemex.tiny.InstallCallback#begin()
	 */
	public void begin() throws IOException {
	}

	/* (non-Javadoc)
	 * @see com.rallemex.tiny.InstallCallback#end()
	 */
	public void end() throws IOException {
		// Does nothing unless the install is still running and hit no fatal error.
		// setConfiguration must run first, or config is null here.
		if( (!config.isStarted()) || config.isFatal() )
			return;

		// getOS reports every non-Windows system as linux, so the executable bit is set there too.
		if( Configuration.OS_LINUX.equals(Configuration.getOS())){
			File file = new File( config.getInstallDir(), config.getExecutor() );
			if( file.exists() && file.isFile()){
				// chmod +x $eclipse
				// The streams are inherited, as in Expand, so there are no pipes left to close.
				try {
					new ProcessBuilder( "chmod", "+x", file.getAbsolutePath() ).inheritIO().start().waitFor();
				} catch( InterruptedException e ) {
				}
			}
		}
	}
	
	public void setConfiguration(Configuration cfg){
		this.config = cfg;
	}

	protected Configuration getConfiguration(){
		return config;
	}
}
