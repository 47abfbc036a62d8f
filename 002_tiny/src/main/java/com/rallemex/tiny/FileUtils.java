package com.rallemex.tiny;

import java.io.File;

public class FileUtils
{
	/**
	 * Trims, turns both '/' and '\' into the separator of this system, and drops repeated and
	 * trailing separators, keeping a root. " /opt//app/ " gives "/opt/app".
	 */
	public static String normalize( String path )
	{
		String s = path.trim().replace( '/', File.separatorChar ).replace( '\\', File.separatorChar );
		StringBuffer buffer = new StringBuffer( s.length() );
		for( int i = 0; i < s.length(); i ++ ){
			char c = s.charAt( i );
			if( c != File.separatorChar || buffer.length() == 0 || buffer.charAt( buffer.length() - 1 ) != c )
				buffer.append( c );
		}
		int last = buffer.length() - 1;
		// "/" and "C:\" are roots and keep their separator.
		if( last > 0 && buffer.charAt( last ) == File.separatorChar && buffer.charAt( last - 1 ) != ':' )
			buffer.setLength( last );
		return buffer.toString();
	}

	/**
	 * True for an absolute path that names no existing plain file. The folder need not exist yet.
	 */
	public static boolean validatePath( String path )
	{
		if( path == null || path.length() == 0 )
			return false;
		File file = new File( path );
		return file.isAbsolute() && !file.isFile();
	}
}
