/*
 * Stand-in for MessageResourceBundle, an internal class of an old OSGi framework that no registry
 * serves. It holds only the method that Messages calls and hands on to NLS, which does that work.
 */
package org.eclipse.osgi.framework.internal.core;

import org.eclipse.osgi.util.NLS;

public class MessageResourceBundle
{
    /**
     * Fills the public static String fields of clazz from the properties bundle bundleName.
     */
    public static void load( String bundleName, Class clazz )
    {
        NLS.initializeMessages( bundleName, clazz );
    }
}
