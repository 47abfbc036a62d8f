/*
 * Opens the real installer window on the test thread and checks it from inside its own SWT event
 * loop. A daemon watcher thread posts the check runnable to that thread's Display every 50 ms. The
 * first run that finds a shell records its title, centring, icon count and banner height into
 * seen, then disposes the shell so that Installer.run returns. The flag closed is shared by both
 * threads and stops the watcher and any later runs.
 */
package com.rallemex.tiny;

import static org.junit.Assert.assertEquals;

import com.rallemex.tiny.ui.Title;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class InstallerTest
{
    @Test
    public void theWizardOpensCentredWithTheApplicationsTitleIconsAndBanner() throws Exception
    {
        Configuration config = Configuration.load();
        List<Object> seen = new ArrayList<Object>();
        AtomicBoolean closed = new AtomicBoolean();
        Runnable check = () -> {
            // Once closed is set, runs still queued see no shells and return at once.
            Shell[] shells = closed.get() ? new Shell[0] : Display.getCurrent().getShells();
            if( shells.length == 0 )
                return;
            closed.set( true );
            Shell shell = shells[0];
            try
            {
                Rectangle screen = shell.getDisplay().getBounds();
                Rectangle bounds = shell.getBounds();
                seen.add( shell.getText() );
                // The wizard is 506 pixels wide and centred across the screen; on a 1920 pixel
                // screen its left edge is at (1920 - 506) / 2 = 707.
                seen.add( bounds.x - screen.x == ( screen.width - 506 ) / 2 && bounds.width == 506 );
                seen.add( shell.getImages().length );
                // The banner is the first child of the shell's first child; anything other than a
                // Title is recorded as null and fails the comparison.
                Control title = ( (Composite) shell.getChildren()[0] ).getChildren()[0];
                seen.add( title instanceof Title ? title.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y : null );
            }
            finally
            {
                // The shell is disposed in finally so run() can return even when a getter throws.
                shell.dispose();
            }
        };
        // The Display is found before its constructor has ended, and asyncExec fails until then;
        // so the check is posted again until a run of it has closed the wizard.
        Thread main = Thread.currentThread();
        Thread watcher = new Thread( () -> {
            while( !closed.get() )
            {
                try
                {
                    Display display = Display.findDisplay( main );
                    if( display != null )
                        display.asyncExec( check );
                    Thread.sleep( 50 );
                }
                catch( RuntimeException | InterruptedException e )
                {
                    // not ready yet, or already gone
                }
            }
        } );
        // A daemon thread cannot keep the JVM alive if its loop does not end.
        watcher.setDaemon( true );
        watcher.start();
        try
        {
            new Installer( config ).run();
        }
        finally
        {
            // Set in finally so that the watcher stops whether run() returned or threw.
            closed.set( true );
        }

        // The recorded values in order: the title, the centring check, two icons and a banner 64
        // pixels high.
        assertEquals( "[Rallemex IDE, true, 2, 64]", seen.toString() );
    }
}
