/*
 * Drives the wizard dialog of the sample configuration through its widgets on a real Display. Each
 * test gets a fresh Display and a dialog opened by open(), which loads the configuration, fixes
 * the shell size and keeps the default button as next. The helpers find widgets depth-first, jump
 * straight to a page type, fire selection events and spin the event loop until a condition holds.
 * Tests then check what each page stores in the configuration and what it shows.
 */
package com.rallemex.tiny.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallemex.tiny.Configuration;
import com.rallemex.tiny.Constants;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wizard of the sample config.xml, driven through its widgets. */
public class WizardTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Display display;
    private Configuration config;
    private WizardDialog dialog;
    private Button next;
    private File inst;

    @Before
    public void setUp() throws Exception
    {
        // A new Display for each test; disposing it in tearDown also disposes the shells on it.
        display = new Display();
        inst = new File( tmp.getRoot(), "inst" );
        open();
    }

    @After
    public void tearDown()
    {
        display.dispose();
    }

    private void open() throws Exception
    {
        // load is reached by reflection with access checks turned off, so the call works from the
        // ui package whatever load's visibility is.
        Method load = Configuration.class.getDeclaredMethod( "load" );
        load.setAccessible( true );
        config = (Configuration) load.invoke( null );
        dialog = new WizardDialog( config );
        dialog.create( display );
        // A fixed size keeps page layouts the same on every run.
        dialog.getShell().setSize( 506, 380 );
        dialog.getShell().open();
        // The same default button serves every page; its text changes, for example to "Install" on
        // the confirm page.
        next = dialog.getShell().getDefaultButton();
    }

    private void next()
    {
        next.notifyListeners( SWT.Selection, new Event() );
    }

    private IPage show( Class<?> type )
    {
        IPage page = dialog.getCurrentPage();
        // Steps forward with getNextPage from the current page until a page of the wanted type,
        // then shows it directly, so the next button is not pressed on the pages in between.
        while( !type.isInstance( page ) )
            page = dialog.getNextPage( page );
        dialog.showPage( page );
        return page;
    }

    private void spin( BooleanSupplier condition ) throws InterruptedException
    {
        // Up to 20 seconds of dispatching events, including those posted from the install thread,
        // with a 10 ms sleep whenever the queue is empty; the final assertion reports a timeout.
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() && System.currentTimeMillis() < end )
            if( !display.readAndDispatch() )
                Thread.sleep( 10 );
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * Depth-first with each parent before its children, so get(0) returns the first match in that
     * order.
     */
    static <T extends Widget> List<T> find( Control control, Class<T> type )
    {
        List<T> list = new ArrayList<T>();
        if( type.isInstance( control ) )
            list.add( type.cast( control ) );
        if( control instanceof Composite )
            for( Control child : ( (Composite) control ).getChildren() )
                list.addAll( find( child, type ) );
        return list;
    }

    /**
     * Each label's text is followed by a newline, so callers can test with contains or startsWith.
     */
    static String labels( Control control )
    {
        StringBuilder text = new StringBuilder();
        for( Label label : find( control, Label.class ) )
            text.append( label.getText() ).append( '\n' );
        return text.toString();
    }

    /**
     * item names the clicked tree item and detail the kind of click: SWT.CHECK for its check box,
     * SWT.NONE for a plain selection.
     */
    private static void click( Widget widget, Widget item, int detail )
    {
        Event event = new Event();
        event.item = item;
        event.detail = detail;
        widget.notifyListeners( SWT.Selection, event );
    }

    @Test
    public void theWizardWalksFromWelcomeThroughTheInstallToFinish() throws Exception
    {
        assertTrue( dialog.getCurrentPage() instanceof WelcomePage );
        // The welcome page keeps next disabled until its command names an existing file; a missing
        // path keeps it off and a new empty file turns it on.
        assertFalse( next.getEnabled() );
        Text command = find( dialog.getCurrentPage().getControl(), Text.class ).get( 0 );
        command.setText( new File( tmp.getRoot(), "none" ).getPath() );
        assertFalse( next.getEnabled() );
        command.setText( tmp.newFile( "unpack200" ).getPath() );
        assertTrue( next.getEnabled() );

        next();
        assertTrue( dialog.getCurrentPage() instanceof InstallTypePage );
        next();
        // The page after the install type takes the install folder in its first text field.
        find( dialog.getCurrentPage().getControl(), Text.class ).get( 0 ).setText( inst.getPath() );
        next();
        assertTrue( dialog.getCurrentPage() instanceof SectionPage );
        next();
        // Next is labelled "Install" on the confirm page.
        assertEquals( "Install", next.getText() );
        next();
        // The log field is taken before the install ends, because the wizard then moves on to
        // FinishPage.
        Text log = find( dialog.getCurrentPage().getControl(), Text.class ).get( 0 );
        spin( () -> dialog.getCurrentPage() instanceof FinishPage );

        assertTrue( config.isFinished() );
        assertTrue( log.getText().contains( new File( inst, "plugins/com.rallemex.ide_1.0.0.jar" ).getPath() ) );
        assertTrue( new File( inst, "eclipse" ).isFile() );
        next();
        // Next on the finish page closes the shell.
        assertTrue( dialog.getShell().isDisposed() );
    }

    @Test
    public void theInstallTypePageTakesAValidEclipseFolderAndItsLink() throws Exception
    {
        Control control = show( InstallTypePage.class ).getControl();
        Button standalone = find( control, Button.class ).get( 0 );
        Button plugin = find( control, Button.class ).get( 1 );
        standalone.setSelection( false );
        plugin.setSelection( true );
        // Both radios fire; the one that was deselected may come last.
        plugin.notifyListeners( SWT.Selection, new Event() );
        standalone.notifyListeners( SWT.Selection, new Event() );
        // Plugin mode without an Eclipse folder keeps next disabled, and so does a relative folder
        // such as "eclipse".
        assertFalse( next.getEnabled() );
        Text folder = find( control, Text.class ).get( 0 );
        folder.setText( "eclipse" );
        assertFalse( next.getEnabled() );

        File eclipse = tmp.newFolder( "eclipse" );
        File link = new File( eclipse, "links/rallemex.link" );
        link.getParentFile().mkdirs();
        // A link file in the Eclipse folder names the install folder; the page is expected to take
        // the install folder from it.
        Files.writeString( link.toPath(), "path=" + inst + "\n" );
        // The trailing "//" is dropped when stored, so ECLIPSE_DIR equals the plain folder path.
        folder.setText( eclipse.getPath() + "//" );
        assertTrue( next.getEnabled() );
        next();

        assertTrue( dialog.getCurrentPage() instanceof DirectoryPage );
        assertEquals( Boolean.TRUE, config.getProperty( Constants.PLUGIN_MODE ) );
        assertEquals( Boolean.FALSE, config.getProperty( Constants.RCP_MODE ) );
        assertEquals( eclipse.getPath(), config.getProperty( Constants.ECLIPSE_DIR ) );
        assertEquals( inst.getPath(), config.getInstallDir() );
    }

    @Test
    public void theDirectoryPageStoresANormalizedAbsoluteFolder() throws Exception
    {
        // The properties are set before the page is shown, so its label shows the Eclipse folder.
        config.setProperty( Constants.PLUGIN_MODE, Boolean.TRUE );
        config.setProperty( Constants.ECLIPSE_DIR, "/opt/eclipse" );
        IPage page = show( DirectoryPage.class );
        assertTrue( labels( page.getControl() ).contains( "/opt/eclipse" ) );

        Text folder = find( page.getControl(), Text.class ).get( 0 );
        // Both the empty text and a relative path are refused: next stays disabled and commit
        // returns false.
        for( String refused : new String[] { "", "rallemex/x" } ){
            folder.setText( refused );
            assertFalse( next.getEnabled() );
            assertFalse( page.commit() );
        }
        // Normalizing turns inst + "//x/" into inst + "/x".
        folder.setText( inst.getPath() + "//x/" );
        next();
        assertTrue( dialog.getCurrentPage() instanceof SectionPage );
        assertEquals( inst.getPath() + "/x", config.getInstallDir() );
    }

    @Test
    public void theSectionTreeFollowsRequirementsAndClicks() throws Exception
    {
        // With RCP_MODE on, the first item is checked as well.
        config.setProperty( Constants.RCP_MODE, Boolean.TRUE );
        Control control = show( SectionPage.class ).getControl();
        Tree tree = find( control, Tree.class ).get( 0 );
        TreeItem runtime = tree.getItem( 0 );
        TreeItem ide = tree.getItem( 2 );
        TreeItem docs = ide.getItem( 0 );
        assertEquals( "Rallemex IDE", ide.getText() );
        // The IDE item is drawn in bold and the first item is not.
        assertTrue( ( ide.getFont().getFontData()[0].getStyle() & SWT.BOLD ) != 0 );
        assertEquals( 0, runtime.getFont().getFontData()[0].getStyle() & SWT.BOLD );
        assertTrue( runtime.getChecked() );
        assertFalse( tree.getItem( 1 ).getChecked() );
        assertTrue( docs.getChecked() && ide.getChecked() && !ide.getGrayed() );

        // Unchecking docs and firing a check click leaves its parent checked but grayed, marking a
        // partial choice.
        docs.setChecked( false );
        click( tree, docs, SWT.CHECK );
        assertTrue( ide.getChecked() && ide.getGrayed() );
        // A check click on the parent checks its child again and clears the gray.
        click( tree, ide, SWT.CHECK );
        assertTrue( docs.getChecked() && !ide.getGrayed() );

        // A plain selection shows the item's description in a label.
        click( tree, docs, SWT.NONE );
        assertTrue( labels( control ).contains( "The Rallemex IDE documentation." ) );
    }

    @Test
    public void theConfirmPageListsFoldersAndWhatWillBeDeleted() throws Exception
    {
        // An older IDE jar in the Eclipse plugins folder, which the confirm page must list for
        // deletion.
        File eclipse = tmp.newFolder( "eclipse" );
        File old = new File( eclipse, "plugins/com.rallemex.ide_0.9.0.jar" );
        old.getParentFile().mkdirs();
        old.createNewFile();
        config.setProperty( Constants.PLUGIN_MODE, Boolean.TRUE );
        config.setProperty( Constants.ECLIPSE_DIR, eclipse.getPath() );
        config.setInstallDir( inst.getPath() );
        String text = find( show( ConfirmPage.class ).getControl(), Text.class ).get( 0 ).getText();

        assertTrue( text, text.contains( "Install folder:\n\t" + inst ) );
        assertTrue( text, text.contains( "Eclipse folder:\n\t" + eclipse ) );
        assertTrue( text, text.contains( "\t" + old ) );
        assertEquals( "Install", next.getText() );
    }

    @Test
    public void theFinishPageTellsHowTheInstallEnded() throws Exception
    {
        // done() comes before the page is shown, so the finish page reports success.
        config.done();
        Control control = show( FinishPage.class ).getControl();
        assertTrue( labels( control ).startsWith( "Rallemex IDE 1.0.0 has been installed successfully." ) );
        Button run = find( control, Button.class ).get( 0 );
        run.setSelection( true );
        // Checking the run box sets RUN to true.
        run.notifyListeners( SWT.Selection, new Event() );
        assertEquals( Boolean.TRUE, config.getProperty( Constants.RUN ) );

        // NETSCAPE_LOG names the file the test browser writes to; it is deleted first so that a
        // non-empty file can only come from this click.
        File browser = new File( System.getenv( "NETSCAPE_LOG" ) );
        browser.delete();
        Event event = new Event();
        event.text = config.getWebsite();
        find( control, Link.class ).get( 0 ).notifyListeners( SWT.Selection, event );
        spin( () -> browser.length() > 0 );
        assertTrue( new String( Files.readAllBytes( browser.toPath() ) ).contains( "http://localhost/rallemex/" ) );

        // A fresh dialog and configuration; cancelling before the finish page gives the cancelled
        // text with the install folder in it.
        open();
        config.setInstallDir( inst.getPath() );
        config.cancel();
        String text = labels( show( FinishPage.class ).getControl() );
        assertTrue( text, text.startsWith( "The install of Rallemex IDE 1.0.0 was cancelled." ) );
        assertTrue( text, text.contains( inst.getPath() ) );

        open();
        // No folder can be made under /dev/null, so the install started by the install page ends
        // in failure.
        config.setInstallDir( "/dev/null/x" );
        show( InstallPage.class );
        spin( () -> dialog.getCurrentPage() instanceof FinishPage );
        control = dialog.getCurrentPage().getControl();
        assertTrue( labels( control ).startsWith( "The install failed." ) );
        Button detail = find( control, Button.class ).get( 0 );
        // The details button shows the error text, which names the folder that failed.
        detail.notifyListeners( SWT.Selection, new Event() );
        assertTrue( find( control, Text.class ).get( 0 ).getText().contains( "/dev/null/x" ) );
    }
}
