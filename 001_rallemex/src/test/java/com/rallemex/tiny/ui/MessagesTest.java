/*
 * Reads every public static String field of Messages by reflection and fails when one is null or
 * begins with "NLS missing message", the text that stands in for a key the bundle lacks.
 */
package com.rallemex.tiny.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class MessagesTest
{
    @Test
    public void everyTextComesFromTheBundle() throws Exception
    {
        for( Field field : Messages.class.getFields() ){
            if( Modifier.isStatic( field.getModifiers() ) && field.getType() == String.class ){
                // The fields are static, so no instance is passed.
                String text = (String) field.get( null );
                assertNotNull( field.getName(), text );
                assertFalse( text, text.startsWith( "NLS missing message" ) );
            }
        }
    }
}
