/*
 * Entry point for the installer. main loads the Configuration, sets the current directory as the
 * temporary directory, and calls start. start copies every native library named by the configured
 * libraries from the classpath into that directory, then builds an Installer that runs the SWT
 * wizard in an event loop until its shell is closed. When the wizard has finished with
 * Constants.RUN set to TRUE, main prints a marker line and ECLIPSE_DIR on standard output for the
 * calling process to read.
 */
package com.rallemex.tiny;

import com.rallemex.tiny.ui.Messages;
import com.rallemex.tiny.ui.WizardDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Installer {

    private Configuration config;

    public static void main(String[] args) {
        Configuration config;
        // If loading fails, the stack trace is printed and main returns without opening any UI.
        try {
            config = Configuration.load();
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
        // use the current directory as the temporary directory
        String dir;
        try {
            // Falls back from the canonical path to user.dir, and to "." if that property is
            // absent.
            dir = new File(".").getCanonicalPath();
        } catch(IOException e) {
            dir = System.getProperty("user.dir");
            if(dir == null) {
                dir = ".";
            }
        }
        // This must happen before start, which reads getTemporaryDir from
        // Configuration.getInstance() when it copies the libraries.
        config.setTemporaryDir(dir);
        try {
            // Any Throwable, including a missing native library, is printed and swallowed, so the
            // finished check below still runs.
            start();
        } catch(Throwable t) {
            t.printStackTrace();
        }
        if(config.isFinished()) {
            // write hint to the stdout for the autorun
            Object o = config.getProperty(Constants.RUN);
            if(Boolean.TRUE.equals(o)) {
                // Flushing first keeps earlier buffered output ahead of the marker. The reader
                // expects "!run" and then the directory on the next line.
                System.out.flush();
                System.out.println("!run"); //$NON-NLS-1$
                System.out.println(config.getProperty("ECLIPSE_DIR"));
            }
        }
    }

    /**
     * Tests the same stdout protocol by hand. It picks a folder with a native dialog and prints
     * the marker, the path and one extra line; a cancelled dialog prints nothing.
     */
    protected static void test() {
        Display display = new Display();
        Shell shell = new Shell(display);
        DirectoryDialog dlg = new DirectoryDialog(shell);
        String path = dlg.open();
        shell.dispose();
        display.dispose();
        if(path != null) {
            System.out.flush();
            System.out.println("!run");
            System.out.println(path);
            System.out.println("hello world");
        }
    }

    public static void start() throws IOException {
        Configuration config = Configuration.getInstance();
        Library[] libraries = config.getLibraries();
        byte[] buffer;
        if(libraries != null && libraries.length > 0) {
            // A single 8 KB buffer is shared by every copy.
            buffer = new byte[8192];
            for(int i = 0; i < libraries.length; i++) {
                String[] ns = libraries[i].getNativeLibraries();
                if(ns != null && ns.length > 0) {
                    for(int j = 0; j < ns.length; j++) {
                        String fn = ns[j];
                        // The leading "/" makes the name absolute, not relative to the package.
                        InputStream input = Installer.class.getResourceAsStream("/" + fn);
                        if(input == null) {
                            // A missing resource aborts start before any UI opens, and the
                            // exception reaches main.
                            throw new IOException("Native library '" + fn + "' not exists");
                        }
                        File file = new File(config.getTemporaryDir(), fn);
                        try {
                            store(file, input, buffer);
                        } finally {
                            input.close();
                        }
                    }
                }
            }
        }
        new Installer(config).run();
    }

    /**
     * Copies the stream into file until read returns -1, replacing any existing file. A zero-byte
     * read writes nothing and the loop continues. A failure on close is printed, not rethrown. The
     * input stream is left open for the caller.
     */
    protected static void store(File file, InputStream inputStream, byte[] buffer) throws IOException {
        int c = 0;
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            while((c = inputStream.read(buffer, 0, buffer.length)) != -1) {
                if(c > 0)
                    output.write(buffer, 0, c);
            }
        } finally {
            if(output != null)
                try {
                    output.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }

        }
    }

    public Installer(Configuration config) {
        this.config = config;
    }

    protected void run() {
        // The Display must exist before WizardDialog.create, which receives it.
        Display display = new Display();
        WizardDialog wizardDialog = new WizardDialog(config);
        wizardDialog.create(display);

        Shell shell = wizardDialog.getShell();
        // With a null shell the loop is skipped, but the display is still disposed below.
        if(shell != null) {
            try {
                String text = config.getApplicationName();
                if(text == null)
                    text = Messages.Title;
                shell.setText(text);

                initializeBounds(shell);
                shell.open();

                // Standard SWT event loop: dispatch pending events and sleep when there are none,
                // until the wizard disposes the shell.
                while(!shell.isDisposed()) {
                    if(!display.readAndDispatch())
                        display.sleep();

                }

            } catch(Throwable t) {
                t.printStackTrace();
            } finally {
                if(shell != null)
                    shell.dispose();

            }
        }
        display.dispose();
    }

    /**
     * Centres the configured size on the display. For example, a 1280x1024 display at 0,0 and a
     * 500x400 window give left (1280-500)/2 = 390 and top (1024-400)/2 = 312. A window larger than
     * the display gets negative offsets.
     */
    protected void initializeBounds(Composite composite) {
        Rectangle rect = composite.getDisplay().getBounds();
        int width = config.getWidth();
        int height = config.getHeight();
        int left = rect.x + ((rect.width - width) / 2);
        int top = rect.y + ((rect.height - height) / 2);
        composite.setBounds(left, top, width, height);
    }
}
