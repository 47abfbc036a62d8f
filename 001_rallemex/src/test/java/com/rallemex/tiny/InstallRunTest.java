/*
 * Runs a real install of the sample configuration in standalone mode and in linked plugin mode,
 * then checks the files and settings it leaves behind. setUp loads a fresh Configuration and
 * points its install folder into a temporary folder. install() starts the run with a monitor that
 * records each step title in steps, then blocks on a latch that done() or failed() releases. Each
 * test sets RCP_MODE and PLUGIN_MODE before calling install(), then inspects the folder tree, the
 * launcher ini and the link file.
 */
package com.rallemex.tiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The install run of the sample config.xml, with RallemexCallback. */
public class InstallRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Configuration config;
    private File inst;
    /**
     * The monitor's begin may be called from the thread that runs the install, so the list is
     * synchronized; the test reads it only after the latch has opened.
     */
    private final List<String> steps = Collections.synchronizedList( new ArrayList<String>() );
    /**
     * Opened once, by done() or by failed(), so a failed run ends the wait instead of running into
     * the timeout.
     */
    private final CountDownLatch end = new CountDownLatch( 1 );

    @Before
    public void setUp() throws Exception
    {
        config = Configuration.load();
        inst = new File( tmp.getRoot(), "inst" );
        config.setInstallDir( inst.getPath() );
    }

    private void install() throws InterruptedException
    {
        config.start( new InstallMonitor()
        {
            public void begin( int depth, String message )
            {
                // Only depth 1 messages are kept, one per step such as a section title, so the
                // expected lists do not depend on how many files each archive holds.
                if( depth == 1 )
                    steps.add( message );
            }

            public void end( int depth, String message )
            {
            }

            public void done()
            {
                end.countDown();
            }

            public void failed()
            {
                // The stored throwable is printed so that the cause shows up in the test output;
                // the latch still opens, and the isFinished assertion in install() is what then
                // fails.
                config.getThrowable().printStackTrace();
                end.countDown();
            }
        } );
        // False here means neither done() nor failed() came within 10 seconds.
        assertTrue( end.await( 10, TimeUnit.SECONDS ) );
        assertTrue( config.isFinished() );
    }

    @Test
    public void standaloneInstallsTheRuntimeAndWritesItsIni() throws Exception
    {
        config.setProperty( Constants.RCP_MODE, Boolean.TRUE );
        config.setProperty( Constants.PLUGIN_MODE, Boolean.FALSE );
        install();

        // The standalone run has four steps, in this order, with Runtime first.
        assertEquals( Arrays.asList( "Runtime", "Xerces", "Rallemex IDE", "Documentation" ), steps );
        for( String name : new String[] { "configuration/config.ini", "plugins/org.apache.xerces_2.9.0/README.txt",
                "plugins/com.rallemex.ide_1.0.0.jar", "plugins/com.rallemex.doc_1.0.0.jar" } )
            assertTrue( name, new File( inst, name ).isFile() );
        List<String> ini = Files.readAllLines( new File( inst, "eclipse.ini" ).toPath() );
        // The line after "-vm" must hold the Java that Launcher finds; if "-vm" is absent, indexOf
        // gives -1 and get(0) compares the first line instead.
        assertEquals( Launcher.findJava(), ini.get( ini.indexOf( "-vm" ) + 1 ) );
        // The last three lines of the ini are the VM argument marker and the two heap sizes.
        assertEquals( Arrays.asList( "-vmargs", "-Xms128m", "-Xmx256m" ), ini.subList( ini.size() - 3, ini.size() ) );
        assertTrue( new File( inst, "eclipse" ).canExecute() );
    }

    @Test
    public void linkedPluginModeInstallsUnderEclipseAndWritesTheLink() throws Exception
    {
        // The Eclipse folder is given older versions: a 0.9.0 IDE jar, a Xerces 2.8.0 folder, a
        // 0.9.0 doc folder with contents, and a link file that points elsewhere.
        File eclipse = tmp.newFolder( "eclipse" );
        File old = new File( eclipse, "plugins/com.rallemex.ide_0.9.0.jar" );
        new File( eclipse, "plugins/org.apache.xerces_2.8.0" ).mkdirs();
        old.createNewFile();
        File oldFolder = new File( eclipse, "plugins/com.rallemex.doc_0.9.0" );
        new File( oldFolder, "doc" ).mkdirs();
        File link = new File( eclipse, "links/rallemex.link" );
        link.getParentFile().mkdirs();
        Files.writeString( link.toPath(), "path=/old\n" );
        config.setProperty( Constants.RCP_MODE, Boolean.FALSE );
        config.setProperty( Constants.PLUGIN_MODE, Boolean.TRUE );
        config.setProperty( Constants.ECLIPSE_DIR, eclipse.getPath() );
        install();

        // Eclipse has a Xerces folder already, and standalone files stay out.
        assertEquals( Boolean.FALSE, config.getProperty( "INSTALL_XERCES" ) );
        // Linked mode starts with a step that deletes the old files, and has no Runtime or Xerces
        // step.
        assertEquals( Arrays.asList( "Deleting old files", "Rallemex IDE", "Documentation" ), steps );
        assertTrue( new File( inst, "eclipse/plugins/com.rallemex.ide_1.0.0.jar" ).isFile() );
        // The standalone launcher must not be written in linked mode.
        assertFalse( new File( inst, "eclipse/eclipse" ).exists() );
        assertFalse( old.exists() );
        assertFalse( oldFolder.exists() );
        Properties properties = new Properties();
        // The link file is read as properties; its path entry must now name the install folder
        // instead of "/old".
        try( Reader reader = new FileReader( link ) ){
            properties.load( reader );
        }
        assertEquals( inst.getPath(), properties.getProperty( "path" ) );
        // CLEAN is expected to be true after old plugins were replaced.
        assertEquals( Boolean.TRUE, config.getProperty( Constants.CLEAN ) );
        // No ini is written into the existing Eclipse folder.
        assertFalse( new File( eclipse, "eclipse.ini" ).exists() );
    }
}
