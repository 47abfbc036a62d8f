/*
 * Holds the installer's UI strings as static fields and formats templates that carry placeholders.
 * The static block loads the message bundle through MessageResourceBundle, which assigns each
 * public static String field the value of the key with the same name. The fields are therefore
 * filled as soon as the class is first used. format passes a template and its arguments to
 * MessageFormat.
 */
package com.rallemex.tiny.ui;

import java.text.MessageFormat;

import org.eclipse.osgi.framework.internal.core.MessageResourceBundle;

public class Messages
{
    public static String Title;
    public static String Pack200_title;
    public static String Pack200_msg;
    public static String Button_back;
    public static String Button_next;
    public static String Button_finish;
    public static String Button_install;
    public static String Button_cancel;
    public static String Folder_title;
    public static String Button_browser;

    public static String Section_desc_title;

    public static String Cancel_title;
    public static String Cancel_msg;

    public static String Welcome_title;
    public static String Welcome_msg;
    public static String Welcome_text;

    public static String InstallType_title;
    public static String InstallType_msg;
    public static String InstallType_text;
    public static String InstallType_rcp;
    public static String InstallType_plugin;
    public static String InstallType_dir;

    public static String Directory_title;
    public static String Directory_msg;
    public static String Directory_warning;

    public static String Section_title;
    public static String Section_msg;
    public static String Section_text;

    public static String Confirm_title;
    public static String Confirm_msg;
    public static String Confirm_text;
    public static String Confirm_delete;

    public static String Install_title;
    public static String Install_msg;

    public static String Finish_title;
    public static String Finish_msg;
    public static String Abort_title;
    public static String Abort_msg;
    public static String Finish_done;
    public static String Finish_abort;
    public static String Finish_retry;
    public static String Finish_fatal;
    public static String Finish_exit;
    public static String Finish_run;

    public static String Show_detail;

    public static String Delete_text;

    public static String Web_title;

    /**
     * Base name of the properties bundle whose keys match the field names above.
     */
    private static final String BUNDLE_NAME = "com.rallemex.tiny.ui.message";

    static
    {
        MessageResourceBundle.load( BUNDLE_NAME, Messages.class );
    }

    public static String format( String template, Object arg )
    {
        // A single argument fills {0}: a template Installing {0} with the argument X gives
        // Installing X.
        return MessageFormat.format( template, arg );
    }

    public static String format( String template, Object[] args )
    {
        // Each array element fills the placeholder of its index, so {0} comes from args[0], and so
        // on.
        return MessageFormat.format( template, args );
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private Messages()
    {
    }
}
