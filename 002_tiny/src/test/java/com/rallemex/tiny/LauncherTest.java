/*
 * Tests for Launcher: a child-JVM launch from an installer jar, an in-process start when no jar is
 * present, and the cutting of a "!run" block out of output bytes. The nested Child class is the
 * installer; it reports what it saw either by printing or through static fields that the tests
 * read afterwards.
 */
package com.rallemex.tiny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The installer class of the test config.xml. */
	public static class Child
	{
		/**
		 * Written by start and read by launchWithoutAJarRunsStartInThisJvm after launch returns.
		 */
		static ClassLoader loader;
		static boolean extracted;

		public static void main( String[] args )
		{
			System.out.println( "child " + System.getProperty( "java.class.path" ) );
		}

		public static void start() throws Exception
		{
			loader = Thread.currentThread().getContextClassLoader();
			// True when the first URL of the context loader is an existing regular file, that is,
			// the library was already on disk while start ran.
			extracted = new File( ( (URLClassLoader) loader ).getURLs()[0].toURI() ).isFile();
		}
	}

	@Test
	public void launchRunsTheInstallerInAChildJvm() throws Exception
	{
		File jar = tmp.newFile( "installer.jar" );
		try( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) ){
			// Copies these three resources from the test classpath, so the jar holds the installer
			// class together with its config and library.
			for( String name : new String[] { "config.xml", "datas/lib.jar", "com/rallemex/tiny/LauncherTest$Child.class" } ){
				out.putNextEntry( new ZipEntry( name ) );
				try( InputStream in = LauncherTest.class.getResourceAsStream( "/" + name ) ){
					in.transferTo( out );
				}
			}
		}
		URL classes = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// With the platform loader as parent, Launcher and Child are loaded from the jar and the
		// code location, not from the test classpath.
		try( URLClassLoader loader = new URLClassLoader( new URL[] { jar.toURI().toURL(), classes }, ClassLoader.getPlatformClassLoader() ) ){
			System.setOut( new PrintStream( output, true ) );
			loader.loadClass( Launcher.class.getName() ).getMethod( "main", String[].class ).invoke( null, (Object) new String[0] );
		} finally {
			System.setOut( stdout );
		}

		String text = output.toString();
		assertTrue( text, text.startsWith( "child " ) );
		// Skips the six characters of "child " and splits the rest of the printed path on the path
		// separator.
		String[] classPath = text.substring( 6 ).trim().split( File.pathSeparator );
		assertEquals( jar.getAbsolutePath(), classPath[0] );
		File library = new File( classPath[1] );
		assertEquals( "lib.jar", library.getName() );
		// The library's folder must be gone once main returns.
		assertFalse( library.getParentFile().exists() );
	}

	@Test
	public void launchWithoutAJarRunsStartInThisJvm() throws Exception
	{
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			Launcher.launch( true );
		} finally {
			// Puts the original context class loader back, since launch may replace it.
			Thread.currentThread().setContextClassLoader( before );
		}
		URL[] urls = ( (URLClassLoader) Child.loader ).getURLs();
		File library = new File( urls[0].toURI() );
		assertEquals( "lib.jar", library.getName() );
		assertTrue( Child.extracted );
		assertFalse( library.getParentFile().exists() );
	}

	@Test
	public void runCutsTheBlockAndStartsTheExecutorWithClean() throws Exception
	{
		File dir = tmp.newFolder( "app" );
		File executor = new File( dir, "app" );
		Files.writeString( executor.toPath(), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args.log\"\n" );
		executor.setExecutable( true );

		// Cuts "!run", the directory line and its newline, which leaves an empty line between
		// before and after.
		byte[] output = Launcher.run( "app", ( "before\n!run\n" + dir + "\nafter\n" ).getBytes() );
		assertEquals( "before\n\nafter\n", new String( output ) );
		File log = new File( dir, "args.log" );
		// The executor runs asynchronously, so the test polls for up to 50 × 100 ms = 5 s.
		for( int i = 0; i < 50 && log.length() == 0; i ++ )
			Thread.sleep( 100 );
		assertArrayEquals( "-clean\n".getBytes(), Files.readAllBytes( log.toPath() ) );
	}

	@Test
	public void runLeavesOutputWithoutACompleteBlock()
	{
		byte[] output = ( "before\n!run\n/opt/x" ).getBytes();
		// The block has no closing newline, so run must return the same array unchanged.
		assertSame( output, Launcher.run( "app", output ) );
	}
}
