package com.rallemex.tiny;

/**
 * Receives the progress of an installation. Depth 1 is a step, such as a section; depth 3 is one
 * file.
 */
public interface InstallMonitor
{
	public void begin( int depth, String message );

	public void end( int depth, String message );

	/** The installation has finished. */
	public void done();

	/** The installation has stopped on a fatal error. */
	public void failed();
}
