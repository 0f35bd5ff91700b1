/*
 * Gives the value column of the used-options tree its text and a marker for invalid options.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class UsedOptsValueColLabelProvider extends ColumnLabelProvider {
	
	public String getText(Object element) {
		String retval = null;
		
		if (element instanceof UsedOptionTreeElement) {
			UsedOptionTreeElement treeEle = (UsedOptionTreeElement) element;
			ToolChunk tchunk =  treeEle.tool_;
			if (treeEle.type_.equals(UsedOptionTreeElement.ElementType.PROPERTY)) {
				// The limit of 2 keeps later '=' signs in the value, so "a=b=c" shows "b=c", while
				// "a=" shows nothing.
				String[] propToks = treeEle.name_.split("=", 2);
				if (propToks.length > 1 && !propToks[1].isEmpty()) {
					retval = propToks[1];
				}
			} else if (tchunk.getConfiguredOptions().contains(treeEle.name_) 
					&& !treeEle.name_.equals("XdefineProperty")) {
				retval = tchunk.getOptionValue(treeEle.name_).getString();
			} 
		}
		return retval;
	}
	
	@Override
	public Image getImage(Object element) {
		Image retval = null;
		
		UsedOptionTreeElement treeEle = (UsedOptionTreeElement) element;
		ToolChunk tc = treeEle.tool_;
		boolean isOption = tc.getToolOptions().getAvailableOptions().contains(treeEle.name_);
		// Only known options that the chunk reports as invalid get an icon; every other row has
		// none.
		if (isOption) {
			boolean isValid = tc.isValidOption(treeEle.name_);
			if (!isValid) {
				retval = JamaicaAntEditor
				.getResourceManager()
				.createImageWithDefault(
					JamaicaAntEditor.PluginImage.IMG_OPTION_INVALID.getImgDesc());
			}
		}
		return retval;
	}
}
