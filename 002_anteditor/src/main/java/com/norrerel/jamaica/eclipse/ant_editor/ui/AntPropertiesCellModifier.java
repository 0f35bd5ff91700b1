/*
 * Lets a JFace table edit named properties held by a PropertiesManager. Only the "Value" column
 * can be edited. Reads and writes go to the same manager, keyed by the property name shown in the
 * row.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.model.PropertiesManager;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class AntPropertiesCellModifier
    implements ICellModifier
{
    
    private PropertiesManager propertiesManager;
    
    public AntPropertiesCellModifier(PropertiesManager propertiesManager)
    {
        this.propertiesManager = propertiesManager;
    }
    
    public void modify(Object element, String property, Object value) {
        // In modify the element is the TableItem, whose first-column text is used as the property
        // name. getValue instead receives the row element itself, which is cast to String.
        String propName = ((TableItem)element).getText() ;
        propertiesManager.setPropertyValue(propName, (String)value) ;
    }
    
    public Object getValue(Object element, String property) {
        if( property.equals( "Name" ) ) {
            return element;
        } else if( property.equals( "Value" ) ) {
                String propValue = propertiesManager.getPropertyValue( (String)element ) ;
                // A property with no value is shown as an empty string, so the cell editor never
                // receives null.
                return propValue != null ? propValue : "" ;
        } else {
            return null ;
        }
    }
    
    public boolean canModify(Object element, String property)
    {
        return property.equals("Value"); //$NON-NLS-1$
    }
}
