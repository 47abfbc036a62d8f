/*
 * Lets the user choose between a standalone RCP install and a plugin install into an existing
 * folder, and writes that choice into the shared configuration. Two radio buttons switch
 * pluginMode, show or hide the folder group and set page completion. In plugin mode, completion
 * follows whether the typed folder passes path validation, checked on every edit. commit records
 * the mode as two opposite flags and, in plugin mode, stores the normalized folder; it may also
 * take the install directory from a link file found under that folder. The browse button opens a
 * directory dialog that starts at the typed path or at the home directory.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;
import com.rallemex.tiny.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class InstallTypePage extends WizardPage
{
    /**
     * False by default, so the page opens with the RCP radio selected and the folder group hidden.
     */
    private boolean pluginMode;
    private Text    folder;
    private Group   folderGroup;

    public String getMessage()
    {
        return Messages.InstallType_msg;
    }

    public String getTitle()
    {
        return Messages.InstallType_title;
    }

    public boolean commit()
    {
        Configuration configuration = getConfiguration();

        // The two flags are always set to opposite values.
        configuration.setProperty( "RCP_MODE", pluginMode ? Boolean.FALSE : Boolean.TRUE );
        configuration.setProperty( "PLUGIN_MODE", pluginMode ? Boolean.TRUE : Boolean.FALSE );

        if( pluginMode )
        {
            String path = folder.getText();
            // An empty folder, or one that fails validation after normalizing, makes commit return
            // false and records no ECLIPSE_DIR.
            if( path.length() > 0 )
            {
                path = FileUtils.normalize( path );
                if( FileUtils.validatePath( path ) )
                {
                    configuration.setProperty( "ECLIPSE_DIR", path );

                    // Only when no install dir is set yet: reuses the path recorded in
                    // links/rallemex.link under the chosen folder.
                    if( !configuration.hasInstallDir() )
                    {
                        File dir = new File( path, "links" );
                        if( dir.exists() && dir.isDirectory() )
                        {
                            File link = new File( dir, "rallemex.link" );
                            if( link.exists() && link.isFile() )
                            {
                                Properties properties = new Properties();
                                InputStream in = null;

                                try
                                {
                                    in = new FileInputStream( link );
                                    properties.load( in );
                                }
                                catch( IOException e )
                                {
                                }
                                finally
                                {
                                    if( in != null )
                                    {
                                        try
                                        {
                                            in.close();
                                        }
                                        catch( IOException e )
                                        {
                                        }
                                    }
                                }
                                String value = properties.getProperty( "path" );
                                if( value != null )
                                {
                                    // The path from the link file is validated too, so an unusable
                                    // entry leaves the install dir unset.
                                    if( FileUtils.validatePath( value ) )
                                    {
                                        configuration.setInstallDir( value );
                                    }
                                }
                            }
                        }
                    }

                    return true;
                }
            }

            return false;
        }

        // RCP mode needs no folder and always commits.
        return true;
    }

    public void createControl( Composite parent )
    {
        Composite panel = new Composite( parent, SWT.NULL );
        panel.setLayout( new GridLayout() );

        Label label = new Label( panel, SWT.NULL );
        label.setText( Messages.InstallType_text );

        Button button = new Button( panel, SWT.RADIO );
        button.setText( Messages.InstallType_rcp );
        button.setSelection( pluginMode ? false : true );
        // The Boolean tags tell onButtonClicked which radio fired; the browse button keeps null
        // data.
        button.setData( Boolean.FALSE );

        GridData data = new GridData();
        data.horizontalIndent = 20;
        button.setLayoutData( data );

        button = new Button( panel, SWT.RADIO );
        button.setText( Messages.InstallType_plugin );
        button.setData( Boolean.TRUE );

        data = new GridData();
        data.horizontalIndent = 20;
        button.setLayoutData( data );

        label = new Label( panel, SWT.NULL );
        label.setLayoutData( new GridData( GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL ) );

        folderGroup = new Group( panel, SWT.NULL );
        // Hidden until plugin mode is chosen; GridLayout still reserves its space while it is
        // invisible.
        folderGroup.setVisible( pluginMode );
        folderGroup.setText( Messages.InstallType_dir );
        folderGroup.setLayout( new GridLayout( 2, false ) );
        folderGroup.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

        folder = new Text( folderGroup, SWT.BORDER );
        folder.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

        button = new Button( folderGroup, SWT.PUSH );
        button.setText( Messages.Button_browser );

        Listener listener = new Listener()
        {
            public void handleEvent( Event event )
            {
                if( SWT.Modify == event.type)
                {
                    onTextModified( event );
                }
                else
                {
                    onButtonClicked( event );
                }
            }
        };

        folder.addListener( SWT.Modify, listener );
        // Listeners are attached by child index, so creation order matters. Panel children 1 and 2
        // are the RCP and plugin radios, and child 1 of the group is the browse button. Adding a
        // widget earlier would wire the wrong controls.
        panel.getChildren()[ 1 ].addListener( SWT.Selection, listener );
        panel.getChildren()[ 2 ].addListener( SWT.Selection, listener );
        folderGroup.getChildren()[ 1 ].addListener( SWT.Selection, listener );

        label = new Label( panel, SWT.NULL );

        setControl( panel );
    }

    protected void onTextModified( Event event )
    {
        // Runs on every keystroke, and also when the browse dialog fills in the text.
        setPageComplete( FileUtils.validatePath( folder.getText() ) );
    }

    protected void onButtonClicked( Event event )
    {
        // radio buttons carry a Boolean, the browse button carries nothing
        Object data = event.widget.getData();

        if( data == null )
        {
            DirectoryDialog dialog = new DirectoryDialog( folder.getShell() );
            initPath( dialog );
            // open blocks until the dialog closes and returns null on cancel, which leaves the
            // text unchanged.
            String dir = dialog.open();
            if( dir != null )
            {
                folder.setText( dir );
            }
        }
        else if( ( (Button) event.widget ).getSelection() )
        {
            // Both radios fire on a switch; only the one that became selected sets the mode.
            // Identity comparison works because the tags are the Boolean.FALSE and Boolean.TRUE
            // constants set in createControl.
            if( Boolean.FALSE == data )
            {
                pluginMode = false;

                folderGroup.setVisible( false );
                // RCP mode needs no folder, so the page is complete at once.
                setPageComplete( true );
            }
            else
            {
                pluginMode = true;

                folderGroup.setVisible( true );
                // Switching back to plugin mode rechecks the folder already typed.
                setPageComplete( FileUtils.validatePath( folder.getText() ) );
            }
        }
    }

    protected void initPath( DirectoryDialog dialog )
    {
        // The dialog starts at the typed path if it exists, otherwise at the home directory
        // outside win32. On win32 with no usable path, no filter path is set and the dialog keeps
        // its default.
        String dir = null;
        String path = folder.getText();
        if( path != null && path.length() > 0 )
        {
            File file = new File( path );
            if( file.exists() )
            {
                // Absolute form, so a relative entry still resolves for the dialog.
                dir = file.getAbsolutePath();
            }
        }

        if( dir == null )
        {
            if( !"win32".equals( Configuration.getOS() ) )
                dir = System.getProperty( "user.home" );
        }

        if( dir != null )
        {
            dialog.setFilterPath( dir );
        }
    }
}
