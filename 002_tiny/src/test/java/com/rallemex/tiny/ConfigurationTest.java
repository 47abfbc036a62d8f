/*
 * Checks Configuration's lookup rules on the test configuration, which is loaded fresh before each
 * test. The tests cover property substitution, the fallbacks to the install folder, which sections
 * are installed and in what order, the pages, libraries and values the configuration reports, and
 * when linked mode holds.
 */
package com.rallemex.tiny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest
{
	private Configuration config;

	@Before
	public void load() throws Exception
	{
		config = Configuration.load();
	}

	@Test
	public void replacePropertiesExpandsEscapesAndNests()
	{
		config.setProperty( "K", "X" );
		config.setProperty( "X", "val" );
		// "$$" gives "$", an empty "${}" stays as it is, an unknown name gives the empty string,
		// and "${${K}}" resolves the inner K to X and then X to "val".
		assertEquals( "a$b", Configuration.replaceProperties( "a$$b", config ) );
		assertEquals( "a${}b", Configuration.replaceProperties( "a${}b", config ) );
		assertEquals( "a-b", Configuration.replaceProperties( "a-${NONE}b", config ) );
		assertEquals( "val/x", Configuration.replaceProperties( "${${K}}/x", config ) );
		// A "$" not followed by "{" is kept along with the text after it.
		assertEquals( "$a}", Configuration.replaceProperties( "$a}", config ) );
	}

	@Test
	public void getPropertyAnswersInstallDirAndFallsBackToIt()
	{
		config.setInstallDir( "/opt/x" );
		// INST_DIR answers the value given to setInstallDir even when a property of that name is
		// set, and RCP_DIR falls back to it.
		config.setProperty( Constants.INST_DIR, "/elsewhere" );
		assertEquals( "/opt/x", config.getProperty( Constants.INST_DIR ) );
		assertEquals( "/opt/x", config.getProperty( Constants.RCP_DIR ) );
		// A blank ECLIPSE_DIR counts as unset and falls back to the install folder.
		config.setProperty( Constants.ECLIPSE_DIR, "  " );
		assertEquals( "/opt/x", config.getProperty( Constants.ECLIPSE_DIR ) );
		config.setProperty( Constants.ECLIPSE_DIR, "/opt/eclipse" );
		assertEquals( "/opt/eclipse", config.getProperty( Constants.ECLIPSE_DIR ) );
	}

	@Test
	public void installSectionsFollowRequiredSelectionAndDependencies()
	{
		// docs is selected under the unselected tools; win is required but only for win32.
		assertEquals( "[docs]", ids( config ) );
		config.setProperty( "CORE", Boolean.TRUE );
		// base comes in as core's dependency, before it; the unknown dependency is skipped.
		assertEquals( "[base, core, docs]", ids( config ) );
	}

	@Test
	public void pagesAndLibrariesSkipWhatDoesNotApply()
	{
		// Expected pages, the single library, the installer class, the width and the executor.
		assertArrayEquals( new String[] { "a.First", "a.Second" }, config.getPages() );
		Library[] libraries = config.getLibraries();
		assertEquals( 1, libraries.length );
		assertEquals( "lib.jar", libraries[0].getName() );
		assertEquals( "com.rallemex.tiny.LauncherTest$Child", config.getInstaller() );
		assertEquals( 600, config.getWidth() );
		assertEquals( "app", config.getExecutor() );
	}

	@Test
	public void linkedModeNeedsPluginModeAndAnotherEclipseFolder()
	{
		config.setInstallDir( "/opt/x" );
		config.setProperty( Constants.ECLIPSE_DIR, "/opt/eclipse" );
		// Linked mode needs plugin mode and an Eclipse folder other than the install folder.
		assertFalse( config.isLinkedMode() );
		config.setProperty( Constants.PLUGIN_MODE, Boolean.TRUE );
		assertTrue( config.isLinkedMode() );
		config.setProperty( Constants.ECLIPSE_DIR, "/opt/x" );
		assertFalse( config.isLinkedMode() );
	}

	/**
	 * Lists the ids of the sections to install, in install order, as a string such as "[docs]".
	 */
	static String ids( Configuration config )
	{
		List list = new ArrayList();
		for( Iterator it = config.getInstallSections().iterator(); it.hasNext(); )
			list.add( ( (Section) it.next() ).getId() );
		return list.toString();
	}
}
