package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;
import org.w3c.dom.Node;

public class VersionTag extends Tag {
    /**
     * Contains the version of the generating plugin.
     */
    private Version fileVersion;

    public static final String VERSION_TAG_KEYWORD = "JAMAICA_ANT_EDITOR_VERSION"; //$NON-NLS-1$
    public static final String VERSION_TAG_REGEX = "(JAMAICA_)?ANT_EDITOR_VERSION"; //$NON-NLS-1$
    /**
     * The JAMAICA_ prefix is optional. Group 2 holds the whole version:
     * "ANT_EDITOR_VERSION=1.2.3.qualifier" gives "1.2.3.qualifier".
     */
    public static final Pattern VERSION_TAG_PATTERN = Pattern.compile(VERSION_TAG_REGEX + "=(\\d+\\.\\d+\\.\\d+(\\.\\w+)?)"); //$NON-NLS-1$

    /**
     * Creates the version tag from the comment node in the DOM.
     * 
     * @param node
     *            the node containing the comment with the version.
     * @throws ModelException
     *             if it is impossible to parse the node.
     */
    public VersionTag(Node node) throws ModelException {
        super(node, null, null);

        Matcher matcher = VERSION_TAG_PATTERN.matcher(getNode().getNodeValue());
        // If there is no match, fileVersion stays null and no error is raised.
        if (matcher.find()) {
            Version pluginVersion = AntEditorPlugin.getDefault().getAntEditorVersion();
            fileVersion = Version.parseVersion(matcher.group(2));
            // A file written by a newer plug-in is rejected, while equal or older versions are
            // accepted. If the plug-in version is unknown, the check is skipped.
            if (pluginVersion != null && pluginVersion.compareTo(fileVersion) < 0) {
                throw new ModelException(
                        Messages.VersionTag_This_buildfile_has_been_created_with_a_newer_version_of_this_plug__in___);
            }
        }
    }

    /**
     * @return the plug-in version of the document - or {@code null} if no version information is found.
     */
    public Version getVersion() {
        return fileVersion;
    }
}
