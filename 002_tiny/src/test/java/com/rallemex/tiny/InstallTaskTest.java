/*
 * Runs InstallTask through Configuration.start with a monitor that logs each begin as "depth
 * message", plus "done" or "failed". The firstFile latch opens at the first depth 3 file, after
 * onFirstFile has run on the install thread, so that tests can suspend or cancel at that point.
 * The end latch opens on done or failed. setUp installs into a temporary folder with a separate
 * Eclipse folder and selects CORE.
 */
package com.rallemex.tiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Configuration config;
	private File inst;
	private File eclipse;
	private final List<String> log = Collections.synchronizedList( new ArrayList<String>() );
	private final CountDownLatch firstFile = new CountDownLatch( 1 );
	private final CountDownLatch end = new CountDownLatch( 1 );
	/**
	 * Runs on the install thread when the first file is announced, before that file is written; a
	 * suspend or cancel there takes effect at the next entry.
	 */
	private Runnable onFirstFile = () -> {};

	private final InstallMonitor monitor = new InstallMonitor()
	{
		public void begin( int depth, String message )
		{
			log.add( depth + " " + message );
			// getCount() is 1 only until the first file, so the hook runs once.
			if( depth == 3 && firstFile.getCount() > 0 ){
				onFirstFile.run();
				firstFile.countDown();
			}
		}

		public void end( int depth, String message )
		{
		}

		public void done()
		{
			log.add( "done" );
			end.countDown();
		}

		public void failed()
		{
			log.add( "failed" );
			end.countDown();
		}
	};

	@Before
	public void setUp() throws Exception
	{
		config = Configuration.load();
		inst = new File( tmp.getRoot(), "inst" );
		eclipse = tmp.newFolder( "eclipse" );
		config.setInstallDir( inst.getPath() );
		config.setProperty( Constants.ECLIPSE_DIR, eclipse.getPath() );
		config.setProperty( "CORE", Boolean.TRUE );
	}

	@Test
	public void installsTheSectionsThenRunsTheCallback() throws Exception
	{
		// The script upper-cases its input file into its output file, so a decoded entry comes out
		// in capitals while a plain one keeps its text.
		config.setCommand( script( "upper", "tr a-z A-Z < \"$1\" > \"$2\"" ) );
		config.start( monitor );
		assertTrue( end.await( 10, TimeUnit.SECONDS ) );

		File tool = new File( inst, "bin/tool.txt" );
		// Base comes before Core as its dependency; files appear only under Core, with the packed
		// suffix dropped from a.jar; Docs follows and then done.
		assertEquals( "[1 Base, 1 Core, 3 " + tool + ", 3 " + new File( inst, "lib/a.jar" ) + ", 1 Docs, done]", log.toString() );
		assertEquals( "tool\n", Files.readString( tool.toPath() ) );
		assertEquals( "PACKED\n", Files.readString( new File( inst, "lib/a.jar" ).toPath() ) );
		// The callback's end() writes app.ini into the Eclipse folder; the line after "-vm" is the
		// Java path and the last line is the heap size.
		List<String> ini = Files.readAllLines( new File( eclipse, "app.ini" ).toPath() );
		assertEquals( Launcher.findJava(), ini.get( ini.indexOf( "-vm" ) + 1 ) );
		assertEquals( "-Xmx512m", ini.get( ini.size() - 1 ) );
		assertTrue( config.isFinished() );
	}

	@Test
	public void aMissingResourceEndsFatal() throws Exception
	{
		// Only the section whose resource is missing stays selected, so extract throws and the run
		// ends in failed().
		for( Section section : config.getSections() )
			section.setSelected( "missing".equals( section.getId() ) );
		config.start( monitor );
		assertTrue( end.await( 10, TimeUnit.SECONDS ) );

		assertEquals( "failed", log.get( log.size() - 1 ) );
		assertFalse( log.contains( "done" ) );
		assertTrue( config.getThrowable().getMessage().contains( "missing.zip" ) );
		assertFalse( config.isFinished() );
		// The callback's end() is never reached, so no ini is written.
		assertFalse( new File( eclipse, "app.ini" ).exists() );
	}

	@Test
	public void aSuspendedRunWaitsUntilResumed() throws Exception
	{
		// The first file is still written; the next entry waits in proceed() until resume().
		onFirstFile = () -> config.suspend();
		config.start( monitor );
		assertTrue( firstFile.await( 10, TimeUnit.SECONDS ) );
		// A pause long enough for a run that ignored the suspend to write the next file.
		Thread.sleep( 300 );
		assertFalse( new File( inst, "lib/a.jar" ).exists() );

		config.resume();
		assertTrue( end.await( 10, TimeUnit.SECONDS ) );
		assertTrue( new File( inst, "lib/a.jar" ).exists() );
		assertTrue( config.isFinished() );
	}

	@Test
	public void aCancelStopsTheRunBeforeItsNextEntry() throws Exception
	{
		// Cancelling at the first file ends the run before the next entry without calling done()
		// or failed(), so no latch opens.
		onFirstFile = () -> config.cancel();
		config.start( monitor );
		assertTrue( firstFile.await( 10, TimeUnit.SECONDS ) );
		// The thread named "Install" is joined instead, to be sure the run has ended before the
		// files are checked.
		for( Thread thread : Thread.getAllStackTraces().keySet() )
			if( "Install".equals( thread.getName() ) )
				thread.join( 10000 );

		assertTrue( new File( inst, "bin/tool.txt" ).exists() );
		assertFalse( new File( inst, "lib/a.jar" ).exists() );
		assertFalse( log.contains( "done" ) || log.contains( "failed" ) );
		assertTrue( config.isCanceled() );
	}

	@Test
	public void expandCopiesWithoutACommandAndFailsWhenItsCommandDoes() throws Exception
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Without a command the bytes are copied unchanged.
		new Expand().decode( new ByteArrayInputStream( "raw".getBytes() ), output );
		assertEquals( "raw", output.toString() );

		Expand expand = new Expand();
		// A script that exits with code 3 makes decode throw an IOException whose message names
		// the command.
		String command = script( "broken", "exit 3" );
		expand.setCommand( command );
		try {
			expand.decode( new ByteArrayInputStream( "raw".getBytes() ), output );
			fail();
		} catch( IOException e ){
			assertTrue( e.getMessage().contains( command ) );
		}
	}

	/**
	 * Writes a /bin/sh script, marks it executable and returns its absolute path for use as a
	 * command.
	 */
	private String script( String name, String body ) throws IOException
	{
		File file = tmp.newFile( name );
		Files.writeString( file.toPath(), "#!/bin/sh\n" + body + "\n" );
		file.setExecutable( true );
		return file.getAbsolutePath();
	}
}
