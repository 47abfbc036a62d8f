package com.rallemex.tiny;

import static org.junit.Assert.assertEquals;

import com.rallemex.tiny.ui.Title;

import java.util.ArrayList;
import java.util.List;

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
        Thread main = Thread.currentThread();
        Thread watcher = new Thread( () -> {
            Display display;
            while( ( display = Display.findDisplay( main ) ) == null )
                Thread.onSpinWait();
            display.asyncExec( () -> {
                Shell shell = Display.getCurrent().getShells()[0];
                Rectangle screen = shell.getDisplay().getBounds();
                Rectangle bounds = shell.getBounds();
                seen.add( shell.getText() );
                seen.add( bounds.x - screen.x == ( screen.width - 506 ) / 2 && bounds.width == 506 );
                seen.add( shell.getImages().length );
                Control title = ( (Composite) shell.getChildren()[0] ).getChildren()[0];
                seen.add( title instanceof Title ? title.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y : null );
                shell.dispose();
            } );
        } );
        watcher.start();
        new Installer( config ).run();

        assertEquals( "[Rallemex IDE, true, 2, 64]", seen.toString() );
    }
}
