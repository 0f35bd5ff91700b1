/*
 * Gives the name column of the used-options tree its text and icon for each UsedOptionTreeElement.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class UsedOptsNameColLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) { 
		String retval = null;
		
		if (element instanceof UsedOptionTreeElement) {
			UsedOptionTreeElement treeEle = (UsedOptionTreeElement) element;
			if (treeEle.type_.equals(UsedOptionTreeElement.ElementType.PROPERTY)) {
				// A property shows only the part before the first '=', so "a=b" gives "a". A bare
				// "=" splits into no tokens, which leaves the text null.
				String[] propToks = treeEle.name_.split("=");
				if (propToks.length > 0) {
					retval = propToks[0];
				}
			}
			else {
				retval = treeEle.name_;
			}
		}
		
		return retval;
	}
	
	@Override
	public Image getImage(Object element) {
		Image retval = null;
		
		// The cast is unconditional, so this column works only with UsedOptionTreeElement input.
		UsedOptionTreeElement treeEle = (UsedOptionTreeElement) element;
		ToolChunk tc = treeEle.tool_;
		boolean isOption = tc.getToolOptions()
				.getAvailableOptions().contains(treeEle.name_);
		// Names the tool knows as options get an enabled or disabled icon from the chunk's option
		// state, and this check comes before the element kind. Properties and groups get their own
		// icons, and an OPTION the tool does not know gets none.
		if (isOption) {
			boolean optionEnabled = tc.getOptionState(treeEle.name_);
			if (optionEnabled) {
				retval = JamaicaAntEditor
				.getResourceManager()
				.createImageWithDefault(
					JamaicaAntEditor.PluginImage.IMG_OPTION_ENABLED.getImgDesc());
			} else {
				retval = JamaicaAntEditor
					.getResourceManager()
					.createImageWithDefault(
						JamaicaAntEditor.PluginImage.IMG_OPTION_DISABLED.getImgDesc());
			}
		} else if (treeEle.type_.equals(UsedOptionTreeElement.ElementType.PROPERTY)) {
			retval = JamaicaAntEditor
					.getResourceManager()
					.createImageWithDefault(
						JamaicaAntEditor.PluginImage.IMG_OPTION_PROP_EDIT.getImgDesc());
		} else if (treeEle.type_.equals(UsedOptionTreeElement.ElementType.GROUP)) {
			retval = JamaicaAntEditor
					.getResourceManager()
					.createImageWithDefault(
						JamaicaAntEditor.PluginImage.IMG_OPTION_GROUP.getImgDesc());
		}
		return retval;
	}
	
}
