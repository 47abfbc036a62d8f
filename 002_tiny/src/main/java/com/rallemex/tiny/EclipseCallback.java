/*
 * After a started install with no recorded error, writes a launcher .ini file into ECLIPSE_DIR,
 * named after the executable. The file sets the splash, memory options and the Java path from
 * Launcher.findJava(). It then calls AppCallback.end() to mark the executable runnable on linux.
 */
package com.rallemex.tiny;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class EclipseCallback extends AppCallback {

	/* (non-Javadoc)
	 * @see com.rallemex.tiny.AppCallback#end()
	 */
	public void end() throws IOException
	{
		final Configuration config = getConfiguration();
		if( (!config.isStarted()) || config.isFatal() )
			return;
		
		PrintStream out = null;
		String executor = config.getExecutor();
		// Strips the extension, so "eclipse.exe" gives "eclipse.ini". A name whose only dot is at
		// the start is kept whole.
		int idx = executor.lastIndexOf('.');
		if( idx > 0 )
			executor = executor.substring( 0, idx );
		String name = executor + ".ini";
		String inst = (String)config.getProperty(Constants.ECLIPSE_DIR);

		try {
			out = new PrintStream( new FileOutputStream( new File( inst, name ) ) );
			out.println("-showsplash");
			out.println("org.eclipse.platform");
			out.println("--launcher.XXMaxPermSize");
			out.println("128M");
			out.println("-vm");
			out.println( Launcher.findJava() );
			out.println("-vmargs");
			out.println("-Xms128m");
			out.println("-Xmx512m");
			
		}finally{
			if( out != null )
				out.close();
		}
		
		super.end();
	}
}
