/*
 * Maps each ToolType to a localized purpose text. The builder types and the JNI header types each
 * share their text with their _INTERNAL variants. Any other type, including null, gets the unknown
 * text.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.core.ToolType;

import java.util.HashMap;
import java.util.Map;

public class ToolDescriptions
{
    /**
     * The map is filled once in the static block and only read afterwards.
     */
    private static Map<ToolType,String> descriptions = new HashMap<>();
    
    static {
        descriptions.put( ToolType.JAMAICA, Messages.ToolDescriptions_Builds_an_application_with_Jamaica_Builder ) ;
        descriptions.put( ToolType.JAMAICA_INTERNAL, Messages.ToolDescriptions_Builds_an_application_with_Jamaica_Builder ) ;
        descriptions.put( ToolType.JAMAICAH, Messages.ToolDescriptions_Creates_JNI_header_files ) ;
        descriptions.put( ToolType.JAMAICAH_INTERNAL, Messages.ToolDescriptions_Creates_JNI_header_files ) ;
    }
    
    public static String get(ToolType type) {
        // For a null or unregistered type, containsKey is false, so the unknown text is returned
        // rather than null.
        return descriptions.containsKey( type ) ?
                descriptions.get( type ) :
                Messages.ToolDescriptions_unknown ;
    }
}
