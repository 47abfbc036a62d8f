package com.rallemex.tiny;

import java.io.IOException;

/**
 * Hooks of an installation: begin() runs before the sections are chosen, end() after all of them
 * are installed.
 */
public interface InstallCallback
{
	public void begin() throws IOException;

	public void end() throws IOException;

	public void setConfiguration( Configuration config );
}
