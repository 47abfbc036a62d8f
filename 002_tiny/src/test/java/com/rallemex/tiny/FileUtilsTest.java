/*
 * Checks path normalizing and the validation of install folders; the expected strings use '/', so
 * they assume that is the system separator.
 */
package com.rallemex.tiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void normalizeTrimsAndDropsRepeatedAndTrailingSeparators()
	{
		assertEquals( "/opt/app", FileUtils.normalize( " /opt//app/ " ) );
		// Backslashes become the separator too.
		assertEquals( "/opt/app", FileUtils.normalize( "\\opt\\\\app\\" ) );
		// "//" collapses to the root "/", which keeps its separator.
		assertEquals( "/", FileUtils.normalize( "//" ) );
	}

	@Test
	public void validatePathWantsAnAbsolutePathThatIsNoFile() throws Exception
	{
		assertFalse( FileUtils.validatePath( null ) );
		assertFalse( FileUtils.validatePath( "" ) );
		assertFalse( FileUtils.validatePath( "app/x" ) );
		// An existing plain file is refused; an existing folder and a folder not yet made are
		// accepted.
		assertFalse( FileUtils.validatePath( tmp.newFile().getPath() ) );
		assertTrue( FileUtils.validatePath( tmp.getRoot().getPath() ) );
		assertTrue( FileUtils.validatePath( new File( tmp.getRoot(), "new/app" ).getPath() ) );
	}
}
