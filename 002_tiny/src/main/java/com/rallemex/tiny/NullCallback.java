package com.rallemex.tiny;

import java.io.IOException;

/**
 * A null object implementation for installation callback.
 */
public class NullCallback implements InstallCallback {

	/**
	 * Never throws, though IOException is declared.
	 */
	@Override
	public void begin() throws IOException {
	}

	@Override
	public void end() throws IOException {
	}

	@Override
	public void setConfiguration(Configuration config) {
	}

}
