/*
 * Shows the wizard's welcome text and lets the user leave the page at once when the configuration
 * supports Pack200. Otherwise it adds an error notice, a path field and a browse button, and
 * enables Next only while the path names an existing regular file. When the page is left, the path
 * is stored in the configuration as its command.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Welcome message.
 *
 */
public class WelcomePage extends WizardPage {
    /**
     * Stays null when Pack200 is supported, because the path controls are never created; commit
     * checks for that.
     */
    private Text command;
    /**
     * Starts from the configuration's Pack200 support and is then driven only by validatePage.
     */
    private boolean isComplete;

    public String getTitle() { return Messages.Welcome_title; }
    public String getMessage() {
        return Messages.format(Messages.Welcome_msg, getConfiguration().getApplicationName());
    }

    public void createControl(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginBottom = 12;
        top.setLayout(layout);

        Configuration cfg = getConfiguration();

        isComplete = cfg.supportsPack200();

        Label text = new Label(top, SWT.WRAP);
        String[] args = new String[] { cfg.getApplicationName(), cfg.getVersion() };
        text.setText(Messages.format(Messages.Welcome_text, args));
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Without Pack200 support, the page starts incomplete and the user must supply a file.
        if ( !isComplete ) {
            Label spacer = new Label(top, SWT.NONE);
            spacer.setLayoutData(new GridData(GridData.FILL_VERTICAL));

            Composite infoPanel = new Composite(top, SWT.NONE);

            layout = new GridLayout(2, false);
            layout.horizontalSpacing = 20;
            infoPanel.setLayout(layout);

            GridData d = new GridData(GridData.FILL_HORIZONTAL);
            d.horizontalIndent = 20;
            infoPanel.setLayoutData(d);

            Label icon = new Label(infoPanel, SWT.NONE);
            icon.setImage(parent.getDisplay().getSystemImage(SWT.ICON_ERROR));

            Label warn = new Label(infoPanel, SWT.WRAP);
            warn.setText(Messages.format(Messages.Pack200_msg, getJavaVersion()));
            warn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            spacer = new Label(top, SWT.NONE);

            Group pack200Panel = new Group(top, SWT.NONE);
            pack200Panel.setText(Messages.Pack200_title);
            pack200Panel.setLayout( new GridLayout(2, false) );
            pack200Panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            command = new Text(pack200Panel, SWT.BORDER);
            command.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            Button browse = new Button(pack200Panel, SWT.PUSH);
            browse.setText(Messages.Button_browser);

            // One listener serves both widgets: Modify events from the text field trigger
            // validation, and any other event, here the browse button's Selection, opens the file
            // dialog.
            Listener listener = new Listener() {
                public void handleEvent(Event event) {
                    if ( SWT.Modify == event.type )
                        WelcomePage.this.onTextModified(event);
                    else
                        WelcomePage.this.onButtonClicked(event);
                }
            };
            command.addListener(SWT.Modify, listener);
            browse.addListener(SWT.Selection, listener);
        }

        setControl(top);
    }

    /**
     * Overrides the base version, so the Next button follows isComplete rather than the inherited
     * isPageComplete flag.
     */
    public boolean canFlipToNextPage() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        this.isComplete = complete;

        // Only the shown page refreshes the dialog's buttons, which re-reads canFlipToNextPage.
        if ( isCurrentPage() )
            getWizardDialog().updateButtons();
    }

    /**
     * Called by the dialog before it switches pages, and it never vetoes. The raw text is stored
     * without validation, so it may be empty.
     */
    public boolean commit() {
        if ( null != command ) {
            String cmd = command.getText();
            Configuration cfg = getConfiguration();
            cfg.setCommand(cmd);
        }

        return true;
    }

    protected void onTextModified(Event event) {
        validatePage();
    }

    protected void onButtonClicked(Event event) {
        // A cancelled dialog returns null and leaves the field unchanged. Setting the text fires
        // Modify, which revalidates the page.
        FileDialog browser = new FileDialog(command.getShell(), SWT.OPEN);
        String result = browser.open();
        if ( null != result )
            command.setText(result);
    }

    protected void validatePage() {
        // For example, "" stays false, a directory path exists but fails isFile and stays false,
        // and an existing regular file becomes true.
        boolean complete = false;

        String path = command.getText();
        if ( path.length() > 0 ) {
            File file = new File(path);
            if ( file.exists() && file.isFile() )
                complete = true;
        }

        setComplete(complete);
    }

    protected String getJavaVersion() {
        // The properties are tried in order and the first non-null one wins. If none is set, the
        // result is an empty string, so the message never receives null.
        String version = System.getProperty( "java.version" );

        if ( null == version ) {
            version = System.getProperty("java.vm.version");

            if ( null == version )
                version = System.getProperty("java.runtime.version");
        }

        return null == version ? "" : version;
    }
}
