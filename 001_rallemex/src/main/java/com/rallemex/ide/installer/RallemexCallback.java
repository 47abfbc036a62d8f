/*
 * Runs cleanup before an install and writes launch files after it, all through the shared
 * Configuration. In plugin mode, begin deletes earlier com.rallemex.* plugin entries (linked mode
 * only) and the links/rallemex.link file, reporting each deletion to the optional install monitor,
 * and sets Constants.CLEAN when anything was removed. begin then chooses RCP_DIR and sets
 * INSTALL_XERCES by probing plugin folders with exists. end does nothing unless the install
 * started and was not fatal. In linked mode it writes a new rallemex.link pointing at the install
 * directory, and outside plugin mode it writes a launcher .ini and then calls the base end.
 */
package com.rallemex.ide.installer;

import com.rallemex.tiny.AppCallback;
import com.rallemex.tiny.Configuration;
import com.rallemex.tiny.Constants;
import com.rallemex.tiny.InstallMonitor;
import com.rallemex.tiny.Launcher;
import com.rallemex.tiny.ui.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class RallemexCallback extends AppCallback {

    /**
     * The CLEAN, RCP_DIR and INSTALL_XERCES properties set here are read by later code;
     * FinishPage, for one, pre-checks its run box when CLEAN is TRUE.
     */
    public void begin() throws IOException {
        Configuration config = getConfiguration();
        InstallMonitor monitor = config.getInstallMonitor();
        if(config.isPluginMode()) {
            // delete old plugins or links
            boolean cleaned = false;
            String dir = (String)config.getProperty("ECLIPSE_DIR");
            // Only linked mode removes com.rallemex.* entries from the plugins directory. The
            // links/rallemex.link file is removed in any plugin mode.
            if(config.isLinkedMode()) {
                File plugins = new File(dir, "plugins");
                if(plugins.exists() && plugins.isDirectory()) {
                    // File.list returns null when the folder cannot be read, so the loop is
                    // skipped. Any entry, file or folder, whose name starts with com.rallemex.
                    // goes to Launcher.removeFile.
                    String[] fn = plugins.list();
                    if(fn != null) {
                        for(int i = 0; i < fn.length; i++) {
                            String name = fn[i];
                            if(name.startsWith("com.rallemex.")) { //$NON-NLS-1$
                                if(!cleaned) {
                                    cleaned = true;
                                    if(monitor != null) {
                                        monitor.begin(1, Messages.Delete_text);
                                    }
                                }
                                File file = new File(plugins, name);
                                // The monitor may be null, so every progress call is guarded.
                                // Level 3 brackets each single path being removed.
                                if(monitor != null) {
                                    monitor.begin(3, file.getAbsolutePath());
                                }
                                Launcher.removeFile(file);
                                if(monitor != null) {
                                    monitor.end(3, file.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
            File links = new File(dir, "links"); //$NON-NLS-1$
            if(links.exists() && links.isDirectory()) {
                File link = new File(links, "rallemex.link"); //$NON-NLS-1$
                if(link.exists()) {
                    cleaned = true;
                    if(monitor != null) {
                        monitor.begin(3, link.getAbsolutePath());
                    }
                    link.delete();
                    if(monitor != null) {
                        monitor.end(3, link.getAbsolutePath());
                    }
                }
            }
            // CLEAN marks that an earlier install was cleared, and FinishPage uses it to preselect
            // its run option.
            if(cleaned) {
                config.setProperty(Constants.CLEAN, Boolean.TRUE);
                if(monitor != null) {
                    monitor.end(1, Messages.Delete_text);
                }
            }
        }
        // In linked mode the RCP files go into an eclipse subfolder, so an install dir of /opt/app
        // gives /opt/app/eclipse, joined with the platform separator.
        String dir = config.getInstallDir();
        boolean exists;
        if(config.isLinkedMode()) {
            dir = dir + File.separatorChar + "eclipse"; //$NON-NLS-1$
            // Linked mode first probes ECLIPSE_DIR and then falls back to the new RCP directory.
            // INSTALL_XERCES ends up TRUE only when neither place already has a matching plugin
            // directory.
            exists = exists((String)config.getProperty("ECLIPSE_DIR"));
            if(!exists) {
                exists = exists(dir);
            }
        } else {
            exists = exists(dir);
        }
        config.setProperty("RCP_DIR", dir);
        config.setProperty("INSTALL_XERCES", exists ? Boolean.FALSE : Boolean.TRUE); //$NON-NLS-1$
    }

    /**
     * Returns at once if the install never started or ended fatally, so a failed install gets no
     * link file and no .ini.
     */
    public void end() throws IOException {
        Configuration config = getConfiguration();
        if(!config.isStarted() || config.isFatal()) {
            return;
        }
        String dir = (String)config.getProperty("ECLIPSE_DIR");
        if(config.isLinkedMode()) {
            // links is created if it is missing so the link file can be written into it.
            File links = new File(dir, "links");
            if(!links.exists()) {
                links.mkdir();
            }


            // Properties.store writes path=<install dir>, escaping characters such as ':' and '\',
            // and adds a timestamp comment line.
            Properties props = new Properties();
            props.setProperty("path", config.getInstallDir());
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(links, "rallemex.link"));
                props.store(out, null);
            } finally {
                if(out != null)
                    try {
                        out.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }

            }
        }

        if(!config.isPluginMode()) {
            PrintStream ps = null;
            // The .ini name comes from the executor name with its last extension dropped: app.exe
            // gives app.ini. A name with no dot, or with only a leading dot such as .run, is kept
            // whole, so .run becomes .run.ini.
            String ein = config.getExecutor();
            int ei = ein.lastIndexOf('.');
            if(ei > 0)
                ein = ein.substring(0, ei);
            ein = ein + ".ini";
            try {
                // The file goes into ECLIPSE_DIR and replaces any existing file with that name.
                ps = new PrintStream(new FileOutputStream(new File(dir, ein)));
                // On win32 the value after -smid is "rallemex_" plus a 15-digit yyMMddHHmmssSSS
                // timestamp, so each install gets a distinct one.
                if("win32".equals(Configuration.getOS())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
                    String smid = "rallemex_" + sdf.format(new Date());
                    ps.println("-smid");
                    ps.println(smid);
                }
                // The -vm flag and the Java path must be on separate lines. Every line after
                // -vmargs goes to the JVM, here a 128 MB initial heap and a 256 MB maximum heap.
                ps.println("-vm");
                String jpath = Launcher.findJava();
                ps.println(jpath);
                ps.println("-vmargs");
                ps.println("-Xms128m");
                ps.println("-Xmx256m");
            } finally {
                if(ps != null) {
                    ps.close();
                }
            }
            // The inherited end runs only outside plugin mode.
            super.end();
        }
    }

    /**
     * Returns true only when path/plugins holds a directory whose name starts with the
     * org.apache.xerces prefix. A missing folder, an unreadable listing, or matching names that
     * are plain files all give false.
     */
    protected boolean exists(String path) {
        File plugins = new File(path, "plugins"); //$NON-NLS-1$
        if(!plugins.exists() || !plugins.isDirectory()) {
            return false;
        }
        String[] fn = plugins.list();
        if(fn == null) {
            return false;
        }
        for(int i = 0; i < fn.length; i++) {
            String s = fn[i];
            if(s.startsWith("org.apache.xerces")) { //$NON-NLS-1$
                File file = new File(plugins, s);
                if(file.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }
}
