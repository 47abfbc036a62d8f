/*
 * Lets the user choose the install directory by typing it or by picking it in a native directory
 * dialog. Every edit checks the raw text with FileUtils.validatePath and updates page completion.
 * commit normalizes the text and stores it as the install directory only if the normalized form
 * also passes validatePath. In plugin mode the page also shows a warning built from the
 * application name, version and ECLIPSE_DIR.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;
import com.rallemex.tiny.FileUtils;

import java.io.File;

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

public class DirectoryPage extends WizardPage {

    private Label desc;
    private Text folder;

    public String getMessage() {
        return Messages.format(Messages.Directory_msg, getConfiguration().getApplicationName());
    }

    public String getTitle() {
        return Messages.Directory_title;
    }

    /**
     * Empty text fails without calling FileUtils. Note that commit checks the normalized string,
     * while validatePage checks the raw text.
     */
    public boolean commit() {
        String text = folder.getText();
        if(text.length() > 0) {
            String s = FileUtils.normalize(text);
            if(FileUtils.validatePath(s)) {
                getConfiguration().setInstallDir(s);
                return true;
            }
        }
        return false;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());

        desc = new Label(composite, SWT.WRAP);
        desc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

        Group group = new Group(composite, SWT.NONE);
        group.setText(Messages.Folder_title);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        folder = new Text(group, SWT.BORDER);
        // The initial value is set before the Modify listener is added, so validatePage does not
        // run for it.
        folder.setText(getConfiguration().getInstallDir());
        folder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button button = new Button(group, SWT.PUSH);
        button.setText(Messages.Button_browser);

        // One listener serves both widgets: a Modify event comes from the text field, and anything
        // else is treated as the browse button's Selection.
        Listener listener = new Listener() {

            public void handleEvent(Event event) {
                if(SWT.Modify == event.type) {
                    onTextModified(event);
                } else {
                    onButtonClicked(event);
                }
            }
        };
        folder.addListener(SWT.Modify, listener);
        button.addListener(SWT.Selection, listener);

        new Label(composite, SWT.NONE); // padding

        setControl(composite);
    }

    /**
     * The warning is recomputed each time the page is shown. Outside plugin mode the label is
     * cleared.
     */
    public void setVisible(boolean visible) {
        if(visible) {
            String msg = null;
            Configuration config = getConfiguration();
            if(config.isPluginMode()) {
                msg = Messages.format(Messages.Directory_warning, new Object[] { config.getApplicationName(),
                        config.getVersion(), config.getProperty("ECLIPSE_DIR") });
            }
            desc.setText(msg != null ? msg : ""); //$NON-NLS-1$
        }
        super.setVisible(visible);
    }

    protected void onTextModified(Event event) {
        validatePage();
    }

    /**
     * A cancelled dialog returns null and leaves the text as it was. A chosen path goes through
     * setText, which fires Modify and so revalidates the page.
     */
    protected void onButtonClicked(Event event) {
        DirectoryDialog dialog = new DirectoryDialog(folder.getShell());
        initPath(dialog);
        String path = dialog.open();
        if(path != null) {
            folder.setText(path);
        }
    }

    protected void validatePage() {
        setPageComplete(FileUtils.validatePath(folder.getText()));
    }

    /**
     * The dialog opens at the typed folder if that folder exists. Otherwise it opens at user.home
     * on systems other than win32, while win32 gets no filter path and the dialog uses its own
     * default.
     */
    protected void initPath(DirectoryDialog dialog) {
        String path = null;
        String value = folder.getText();
        if(value != null && value.length() > 0) {
            File f = new File(value);
            if(f.exists()) {
                path = f.getAbsolutePath();
            }
        }
        if(path == null && !"win32".equals(Configuration.getOS())) { //$NON-NLS-1$
            path = System.getProperty("user.home");
        }
        if(path != null) {
            dialog.setFilterPath(path);
        }
    }
}
