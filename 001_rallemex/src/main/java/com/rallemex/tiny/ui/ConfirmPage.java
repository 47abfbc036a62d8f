/*
 * Shows a read-only summary for the user to check just before installing, and renames the OK
 * button to the install label. The text is rebuilt each time the page becomes visible, so it
 * reflects the directory and mode chosen on earlier pages. In plugin mode it adds ECLIPSE_DIR, the
 * install type, and the existing paths it lists as to be deleted.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConfirmPage extends WizardPage {

    /**
     * Filled in setVisible, so createControl must run before the page is first shown.
     */
    private Text description;

    public String getMessage() {
        return Messages.format(Messages.Confirm_msg, getConfiguration().getApplicationName());
    }

    public String getTitle() {
        return Messages.Confirm_title;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 2;
        composite.setLayout(gridLayout);

        Label label = new Label(composite, SWT.WRAP);
        label.setText(Messages.Confirm_text);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        description = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        description.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        // The tab width matches the single-tab indent that indent() puts before each value.
        description.setTabs(4);

        setControl(composite);
    }

    /**
     * Only the OK id is renamed; every other id keeps the WizardPage default.
     */
    public String getButtonText(int buttonId) {
        if(WizardDialog.OK_ID == buttonId) {
            return Messages.Button_install;
        }
        return super.getButtonText(buttonId);
    }

    /**
     * Each section is a Messages heading plus ':' and a newline, with the value on the next line
     * after one tab, and sections are separated by a blank line.
     */
    public void setVisible(boolean visible) {
        if(visible) {
            Configuration config = getConfiguration();
            StringBuffer sb = new StringBuffer();
            String path = config.getInstallDir();
            sb.append(Messages.Folder_title).append(':').append('\n');
            indent(sb, 1);
            sb.append(path);
            if(config.isPluginMode()) {
                sb.append("\n\n");
                sb.append(Messages.InstallType_dir).append(':').append('\n');
                indent(sb, 1);
                String dir = (String)config.getProperty("ECLIPSE_DIR");
                sb.append(dir);
                sb.append("\n\n");

                sb.append(Messages.InstallType_title).append(':').append('\n');
                indent(sb, 1);
                sb.append("Plugin");

                List delete = new ArrayList();
                // Linked mode lists com.rallemex.* entries in plugins. Otherwise only
                // links/rallemex.link is listed.
                if(config.isLinkedMode()) {
                    File plugins = new File(dir, "plugins"); //$NON-NLS-1$
                    if(plugins.exists() && plugins.isDirectory()) {
                        String[] fn = plugins.list();
                        if(fn != null) {
                            String basedir = plugins.getAbsolutePath();
                            for(int i = 0; i < fn.length; i++) {
                                String name = fn[i];
                                if(name.startsWith("com.rallemex.")) { //$NON-NLS-1$
                                    // Entries are stored as absolute paths: the plugins folder
                                    // path, the platform separator, then the entry name.
                                    delete.add(basedir + File.separator + name);
                                }
                            }
                        }
                    }
                } else {
                    File links = new File(dir, "links"); //$NON-NLS-1$
                    if(links.exists() && links.isDirectory()) {
                        File link = new File(links, "rallemex.link"); //$NON-NLS-1$
                        if(link.exists()) {
                            delete.add(link.getAbsolutePath());
                        }
                    }
                }
                // The delete section appears only when at least one path was found, and each path
                // gets its own tab-indented line.
                if(delete.size() > 0) {
                    sb.append("\n\n");
                    sb.append(Messages.format(Messages.Confirm_delete, config.getApplicationName()));
                    sb.append('\n');
                    for(int i = 0; i < delete.size(); i++) {
                        indent(sb, 1);
                        sb.append(delete.get(i)).append('\n');
                    }
                }
            }
            description.setText(sb.toString());
        }
        // The text is set before the base class shows the page, so the user never sees stale
        // content.
        super.setVisible(visible);
    }

    /**
     * Appends depth tab characters; a depth of zero or less appends nothing.
     */
    protected void indent(StringBuffer buffer, int depth) {
        for(int i = 0; i < depth; i++) {
            buffer.append('\t');
        }
    }
}
