package com.rallemex.tiny;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Decodes an archive entry. Without a command the bytes are copied as they are; with one, such as
 * unpack200, the command runs as "command input output" on temporary files.
 */
public class Expand
{
	private String command;

	public void setCommand( String command )
	{
		this.command = command;
	}

	/** Closes neither stream. */
	public void decode( InputStream input, OutputStream output ) throws IOException
	{
		if( command == null || command.length() == 0 ){
			input.transferTo( output );
			return;
		}

		File in = File.createTempFile( "expand", ".pack.gz" );
		File out = File.createTempFile( "expand", ".jar" );
		try
		{
			Files.copy( input, in.toPath(), StandardCopyOption.REPLACE_EXISTING );
			Process process = new ProcessBuilder( command, in.getAbsolutePath(), out.getAbsolutePath() ).inheritIO().start();
			int code;
			try {
				code = process.waitFor();
			} catch( InterruptedException e ){
				process.destroy();
				throw new IOException( "'" + command + "' interrupted" );
			}
			if( code != 0 )
				throw new IOException( "'" + command + "' failed with exit code " + code );
			Files.copy( out.toPath(), output );
		}
		finally
		{
			in.delete();
			out.delete();
		}
	}
}
