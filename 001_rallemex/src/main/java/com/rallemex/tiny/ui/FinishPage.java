/*
 * Builds the last wizard page, whose title, message and body depend on whether the install
 * finished, was cancelled or failed fatally. A fatal result offers a button that replaces itself
 * with a text area showing the stored throwable's stack trace. A finished install adds a check box
 * that sets Constants.RUN, which Installer.main reads after the UI closes; the box starts checked
 * when an earlier install was cleaned. A configured website appears as a link that opens through
 * SWT Program on win32, or elsewhere through a browser command run on a background thread.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;
import com.rallemex.tiny.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class FinishPage extends WizardPage {

    /**
     * Holds the browser command chosen on first use, which is then reused. It stays null until
     * openWebBrowser runs.
     */
    private String webBrowser;
    /**
     * True while a launched browser process is being waited on. A link clicked in that time is
     * sent to the running browser as a remote openURL request instead of starting a new process.
     */
    private boolean webBrowserOpened;

    /**
     * Any state other than finished, fatal or cancelled, uses the abort texts.
     */
    public String getMessage() {
        Configuration config = getConfiguration();
        return Messages.format(config.isFinished() ? Messages.Finish_msg : Messages.Abort_msg, config
                .getApplicationName());
    }

    public String getTitle() {
        Configuration config = getConfiguration();
        return Messages.format(config.isFinished() ? Messages.Finish_title : Messages.Abort_title, config
                .getApplicationName());
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        Configuration config = getConfiguration();

        Label label = new Label(composite, SWT.WRAP);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The name and version fill the placeholders of Finish_abort and Finish_done.
        String[] args = new String[] { config.getApplicationName(), config.getVersion() };
        // Checked in the order fatal, cancelled, finished, so fatal wins when several flags are
        // set. If none is set the label stays empty.
        if(config.isFatal()) {
            label.setText(Messages.Finish_fatal);

            Composite comp = new Composite(composite, SWT.NONE);
            comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            comp.setLayout(new GridLayout());
            Button button = new Button(comp, SWT.PUSH);
            button.setText(Messages.Show_detail);
            button.addListener(SWT.Selection, new Listener() {

                public void handleEvent(Event event) {
                    showDetail(event);
                }
            });
        } else if(config.isCanceled()) {
            label.setText(Messages.format(Messages.Finish_abort, args));
            Label l = new Label(composite, SWT.WRAP);
            l.setText(Messages.format(Messages.Finish_retry, config.getInstallDir()));
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.verticalIndent = 5;
            l.setLayoutData(data);
        } else if(config.isFinished()) {
            label.setText(Messages.format(Messages.Finish_done, args));
        }

        new Label(composite, SWT.NONE); // padding

        Label label2 = new Label(composite, SWT.WRAP);
        label2.setText(Messages.Finish_exit);
        label2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        if(config.isFinished()) {
            new Label(composite, SWT.NONE); // padding

            Button button = new Button(composite, SWT.CHECK);
            button.setText(Messages.format(Messages.Finish_run, config.getApplicationName()));
            // RUN is also set here because the listener reacts only to user clicks, and
            // setSelection fires no Selection event. Without this line, a box shown checked but
            // never touched would leave RUN unset.
            if(Boolean.TRUE.equals(config.getProperty(Constants.CLEAN))) {
                button.setSelection(true);
                config.setProperty(Constants.RUN, Boolean.TRUE);
            }
            button.addListener(SWT.Selection, new Listener() {

                public void handleEvent(Event event) {
                    Button button = (Button)event.widget;
                    // The boolean is autoboxed to a Boolean, which is what main's
                    // Boolean.TRUE.equals check expects.
                    getConfiguration().setProperty(Constants.RUN, button.getSelection());
                }
            });
            button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }

        String website = config.getWebsite();
        if(website != null && website.length() > 0) {
            // This filler label takes vertical space and pushes the link down toward the bottom.
            new Label(composite, SWT.NONE).setLayoutData(new GridData(GridData.FILL_VERTICAL));
            Link link = new Link(composite, SWT.NONE);

            link.setText(Messages.format(Messages.Web_title, website));
            link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            Listener listener = new Listener() {

                public void handleEvent(Event event) {
                    // For an SWT Link, event.text carries the clicked anchor's target. It is
                    // trimmed, and a blank value is ignored.
                    String href = event.text;
                    if(href != null) {
                        href = href.trim();
                        if(href.length() > 0) {
                            openLink(href);
                        }
                    }
                }
            };
            link.addListener(SWT.Selection, listener);
            // The same listener handles both Selection and DefaultSelection events.
            link.addListener(SWT.DefaultSelection, listener);
        }

        setControl(composite);
    }

    /**
     * Adds a 100-pixel-high read-only text holding the stack trace, then disposes the button and
     * lays out the grandparent so the new control gets room. With no throwable the text stays
     * empty.
     */
    protected void showDetail(Event event) {
        Button bt = (Button)event.widget;
        Composite parent = bt.getParent();
        Text text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 100;
        text.setLayoutData(gd);
        Throwable throwable = getConfiguration().getThrowable();
        if(throwable != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            text.setText(sw.toString());
        }
        bt.dispose();
        parent.getParent().layout(true);
    }

    protected void openLink(final String url) {
        // On other systems the launch runs on a new thread because waitFor blocks until the
        // browser exits, which would freeze the UI thread.
        if("win32".equals(Configuration.getOS())) { //$NON-NLS-1$
            Program.launch(url);
        } else {
            // The Display is captured here on the UI thread because Display.getCurrent returns
            // null on other threads.
            final Display display = Display.getCurrent();
            Thread t = new Thread("About Link Launcher") {

                public void run() {
                    try {
                        String encodedURL = urlEncodeForSpaces(url.toCharArray());
                        if(webBrowserOpened) {
                            // Reuse the existing instance of web
                            // browser.
                            Runtime.getRuntime().exec(
                                    webBrowser + " -remote openURL(" + encodedURL + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            // The flag stays true until the browser process exits or the wait is
                            // interrupted, and is then cleared so the next click starts a new
                            // process.
                            Process proc = openWebBrowser(encodedURL);
                            webBrowserOpened = true;
                            try {
                                if(proc != null) {
                                    proc.waitFor();
                                }
                            } catch(InterruptedException e) {
                                openWebBrowserError(display);
                            } finally {
                                webBrowserOpened = false;
                            }
                        }
                    } catch(IOException e) {
                        openWebBrowserError(display);
                    }
                }
            };
            t.start();
        }
    }

    private void openWebBrowserError(Display display) {
    }

    /**
     * On the first call it tries the first command name and, if exec throws, stores the second
     * name and tries again. Later calls use whichever name was stored. A failure on that second
     * attempt is rethrown. Runtime.exec splits the string on whitespace, so the single and double
     * spaces give the same arguments.
     */
    private Process openWebBrowser(String encodedURL) throws IOException {
        Process execute = null; // process used to run a web browser
        if(webBrowser == null) {
            try {
                webBrowser = "netscape"; //$NON-NLS-1$
                execute = Runtime.getRuntime().exec(webBrowser + "  " + encodedURL); //$NON-NLS-1$
            } catch(IOException e) {
                execute = null;
                webBrowser = "mozilla"; //$NON-NLS-1$
            }
        }
        if(execute == null) {
            try {
                execute = Runtime.getRuntime().exec(webBrowser + " " + encodedURL); //$NON-NLS-1$
            } catch(IOException e) {
                execute = null;
                throw e;
            }
        }
        return execute;
    }

    /*
     *  %20 is used instead of a space on the command line(space used to 
     * separate arguments).  
     */
    private String urlEncodeForSpaces(char[] input) {
        // Only spaces change, so "a b" becomes "a%20b". Every other character, including '%', is
        // copied unchanged.
        StringBuffer encoded = new StringBuffer(input.length);
        for(int i = 0; i < input.length; i++) {
            if(input[i] == ' ') {
                encoded.append("%20");
            } else {
                encoded.append(input[i]);
            }
        }
        return encoded.toString();
    }
}
