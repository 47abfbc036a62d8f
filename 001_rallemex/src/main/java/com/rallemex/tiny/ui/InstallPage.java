/*
 * Shows install progress as a wizard page that also serves as the install monitor. The first time
 * the page becomes visible, it passes itself to the configuration's start. After that, begin and
 * end calls add lines to a private character buffer and schedule a flush on the display thread,
 * where update copies the text into the read-only log. When done or failed is reported, completion
 * is posted to the display thread. There the remaining text is flushed and, if this page is
 * showing, the dialog moves to the next page.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.InstallMonitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

public class InstallPage extends WizardPage implements InstallMonitor
{
    /**
     * Guards setVisible so the install is started at most once, however often the page is shown.
     */
    private boolean started;
    private boolean isComplete;

    private Text  description;
    private ProgressBar progressBar;
    private int count;
    private char[] buf = new char[ 1024 ];
    private Runnable refresh = new Runnable()
    {
        public void run()
        {
            update();
        }
    };

    public String getMessage()
    {
        return Messages.format( Messages.Install_msg, getConfiguration().getApplicationName() );
    }

    public String getTitle()
    {
        return Messages.Install_title;
    }

    public void createControl( Composite parent )
    {
        Composite panel = new Composite( parent, SWT.NULL );
        panel.setLayout( new GridLayout() );

        progressBar = new ProgressBar( panel, SWT.SMOOTH | SWT.INDETERMINATE );
        progressBar.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

        description = new Text( panel, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.MULTI );
        description.setTabs( 4 );
        description.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        setControl( panel );
    }

    public boolean isButtonVisible( int buttonId )
    {
        // Back is never offered from this page; other buttons follow the base page.
        if( WizardDialog.BACK_ID == buttonId )
            return false;

        return super.isButtonVisible( buttonId );
    }

    public boolean canFlipToNextPage()
    {
        return isComplete;
    }

    public void setComplete( boolean isComplete )
    {
        this.isComplete = isComplete;

        // Flushes any buffered text first, so the log is complete before the page can be left.
        update();

        if( isCurrentPage() )
        {
            WizardDialog wizardDialog = getWizardDialog();
            wizardDialog.showPage( wizardDialog.getNextPage( this ) );
        }
    }

    public void setVisible( boolean state )
    {
        if( state && !started )
        {
            started = true;
            getConfiguration().start( this );
        }
        super.setVisible( state );
    }

    public void begin( int depth, String message )
    {
        if( message != null )
        {
            // depth 3 entries are indented
            if( 3 == depth )
                append( '\t' );
            append( message );
            append( '\n' );
            pending();
        }
    }

    public void end( int depth, String message )
    {
        // a blank line closes each depth 1 entry
        if( 1 == depth )
        {
            // A depth 1 end only buffers the newline; it appears with the next pending flush or
            // the final update.
            append( '\n' );
        }
    }

    public void done()
    {
        // Completion is posted with asyncExec, and the widget is checked again inside the Runnable
        // because it may be disposed by the time that runs.
        if( description != null && !description.isDisposed() )
        {
            description.getDisplay().asyncExec( new Runnable()
            {
                public void run()
                {
                    if( description != null && !description.isDisposed() )
                    {
                        setComplete( true );
                    }
                }
            } );
        }
    }

    public void failed()
    {
        done();
    }

    protected synchronized void append( char ch )
    {
        // When the buffer is full it grows by half, for example from 1024 to 1536; this is
        // synchronized with the String append and with update, so the buffer is not swapped during
        // a flush.
        if( count >= buf.length )
        {
            char[] newBuffer = new char[ count * 3 / 2 ];
            System.arraycopy( buf, 0, newBuffer, 0, count );
            buf = newBuffer;
        }
        buf[ count++ ] = ch;
    }

    protected void append( String message )
    {
        if( message != null && message.length() > 0 )
        {
            int len = message.length();
            synchronized( this )
            {
                // If the text would fill the buffer, it grows to half again the needed size: count
                // 1000 plus a 100-char message gives amount 1100 and a new buffer of 1650.
                int amount = count + len;
                if( amount >= buf.length )
                {
                    char[] newBuffer = new char[ amount * 3 / 2 ];
                    System.arraycopy( buf, 0, newBuffer, 0, count );
                    buf = newBuffer;
                }
                message.getChars( 0, len, buf, count );
                count = amount;
            }
        }
    }

    protected void pending()
    {
        if( count > 0 && description != null && !description.isDisposed() )
        {
            description.getDisplay().asyncExec( refresh );
        }
    }

    protected void update()
    {
        if( count > 0 && description != null && !description.isDisposed() )
        {
            synchronized( this )
            {
                // Copies the pending text into the log and resets count under the same lock, so
                // each character is shown once.
                description.append( new String( buf, 0, count ) );
                count = 0;
            }
        }
    }

}
