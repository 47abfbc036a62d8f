package com.rallemex.tiny;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the chosen sections on a thread of its own: each section's zip resources are extracted
 * into the RCP_DIR folder, between the callback's begin() and end().
 */
public class InstallTask implements Runnable
{
	private static final String PACKED = ".pack.gz";

	private Configuration config;
	private boolean suspended;
	private boolean stopped;

	public InstallTask( Configuration config )
	{
		this.config = config;
	}

	public void start()
	{
		new Thread( this, "Install" ).start();
	}

	/** Ends the run before its next entry, also while it is suspended. */
	public synchronized void stop()
	{
		stopped = true;
		notifyAll();
	}

	/** The run waits before its next entry until resume() or stop(). */
	public synchronized void suspend()
	{
		suspended = true;
	}

	public synchronized void resume()
	{
		suspended = false;
		notifyAll();
	}

	/** Waits while suspended; false once stopped. */
	private synchronized boolean proceed() throws InterruptedException
	{
		while( suspended && !stopped )
			wait();
		return !stopped;
	}

	public void run()
	{
		InstallMonitor monitor = config.getInstallMonitor();
		try
		{
			// The callback may set RCP_DIR and the properties that choose the sections.
			InstallCallback callback = config.getInstallCallback();
			callback.setConfiguration( config );
			callback.begin();

			File target = new File( (String)config.getProperty( Constants.RCP_DIR ) );
			Expand expand = config.createExpand();
			for( Iterator it = config.getInstallSections().iterator(); it.hasNext(); ){
				Section section = (Section) it.next();
				monitor.begin( 1, section.getTitle() );
				String[] resources = section.getResources();
				for( int i = 0; i < resources.length; i ++ ){
					if( !extract( resources[i], target, expand, monitor ) )
						return;
				}
				monitor.end( 1, section.getTitle() );
			}

			// AppCallback.end does nothing once the state is finished, so done() comes after it.
			callback.end();
			config.done();
			monitor.done();
		}
		catch( Throwable t )
		{
			config.fatal( t );
			monitor.failed();
		}
	}

	/**
	 * Extracts one zip resource. A "*.pack.gz" entry is decoded by the expander and written
	 * without that suffix. Returns false when the run was stopped.
	 */
	protected boolean extract( String name, File target, Expand expand, InstallMonitor monitor ) throws IOException, InterruptedException
	{
		InputStream input = InstallTask.class.getResourceAsStream( config.getResource( name ) );
		if( input == null )
			throw new IOException( "Resource '" + name + "' not exists" );

		ZipInputStream zip = new ZipInputStream( input );
		try
		{
			ZipEntry entry;
			while( ( entry = zip.getNextEntry() ) != null ){
				if( !proceed() )
					return false;

				String path = entry.getName();
				if( entry.isDirectory() ){
					new File( target, path ).mkdirs();
					continue;
				}

				boolean packed = path.endsWith( PACKED );
				if( packed )
					path = path.substring( 0, path.length() - PACKED.length() );
				File file = new File( target, path );
				monitor.begin( 3, file.getAbsolutePath() );
				file.getParentFile().mkdirs();
				OutputStream output = new BufferedOutputStream( new FileOutputStream( file ) );
				try {
					if( packed )
						expand.decode( zip, output );
					else
						zip.transferTo( output );
				} finally {
					output.close();
				}
				monitor.end( 3, file.getAbsolutePath() );
			}
		}
		finally
		{
			zip.close();
		}
		return true;
	}
}
