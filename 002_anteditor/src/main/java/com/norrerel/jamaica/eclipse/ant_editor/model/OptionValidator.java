/*
 * Provides validators for the options of Jamaica tool chunks; validate returns null when the value
 * is acceptable and an error message otherwise. getValidator returns null for tool types other
 * than JAMAICA and JAMAICA_INTERNAL, and for any option except "agentlib" and "resource". The
 * agentlib validator matches the whole value against a fixed pattern. The resource validator
 * checks that each resource entry is found inside some entry of the chunk's resolved classpath,
 * either a directory or a zip archive.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class OptionValidator {
	public abstract String validate(PossiblyEscapedString optionValue);

	public static OptionValidator getValidator(String optname, final ToolChunk tchunk) {
		ToolType tooltype = tchunk.getTaskdef().getToolType();

		if(!tooltype.equals(ToolType.JAMAICA) && !tooltype.equals(ToolType.JAMAICA_INTERNAL)) {
			return null;
		}

		if(optname.equals("agentlib")) { //$NON-NLS-1$
			return new OptionValidator() {

				private final String AGENT_AND_TRANSPORT_DEFINITION = "BuiltInAgent=transport=dt_socket"; //$NON-NLS-1$
				// Whole-string match: server and suspend must each be y or n; address is an
				// optional host made of letters, digits, dots or hyphens followed by a colon, then
				// a 1 to 5 digit port. Both "...,address=localhost:4000" and "...,address=4000"
				// pass.
				private final Pattern OPT_VALIDATION_REGEX = Pattern.compile(AGENT_AND_TRANSPORT_DEFINITION + ",server=([yn]),suspend=([yn]),address=([\\p{Alnum}\\.-]+:|.{0})([0-9]{1,5})"); //$NON-NLS-1$

				@SuppressWarnings("nls")
				@Override
				public String validate(PossiblyEscapedString value) {
					return OPT_VALIDATION_REGEX.matcher(value.getString()).matches() ? null : MessageFormat.format(Messages.OptionValidator_Value___1___does_not_match_the_required_regular_expression, value.getString());
				}
			};
		} else if(optname.equals("resource")) { //$NON-NLS-1$

			return new OptionValidator() {
				@Override
				public String validate(PossiblyEscapedString optionValue) {
					String result = null;
					// Used to resolve relative classpath entries against the buildfile's base
					// directory.
					String baseDirPath= tchunk.getManager().getProjectFile().getBasedirPath();
					IToolOptions toolOpts = tchunk.getToolOptions();
					List<String> resSeps = toolOpts.getTupleSeparators(optname);
					List<String> cpSeps = toolOpts.getTupleSeparators("classpath"); //$NON-NLS-1$
					// Both values are split with each option's own tuple separators, and each
					// piece is unescaped later, before it is used as a path.
					List<PossiblyEscapedString> resEntries = toolOpts.split(optionValue, resSeps);

					PossiblyEscapedString cpVal = tchunk.getOptionValueResolved("classpath"); //$NON-NLS-1$
					List<PossiblyEscapedString> cpEntries = toolOpts.split(cpVal, cpSeps);

					for (PossiblyEscapedString resEntrie : resEntries) {
						if(resEntrie == null || resEntrie.getString().isEmpty())
							continue;

						// makeRelative strips a leading separator, so the path can be joined to a
						// directory or looked up as an entry name inside a zip.
						IPath resourcePath = new Path(toolOpts.unescape(resEntrie)).makeRelative();

						boolean matchedClasspath = false;
						// Stops at the first classpath entry that contains the resource; empty
						// entries are skipped.
						for (int i = 0; i < cpEntries.size() && !matchedClasspath; i++) {
							if (cpEntries.get(i) == null || cpEntries.get(i).getString().isEmpty()) {
								continue;
							}

							IPath classPath = new Path(toolOpts.unescape(cpEntries.get(i)));
							if (!classPath.isAbsolute()) {
								classPath = new Path(baseDirPath + File.separator + classPath);
							}

							if (classPath.toFile().isDirectory()) {
								if (new Path(classPath + File.separator + resourcePath)
									.toFile().isFile()) {
									matchedClasspath = true;
								}
							} else if (classPath.toFile().isFile()) {
								// A file that is not a zip raises ZipException and simply counts
								// as no match; other I/O errors are logged and also count as no
								// match.
								try {
									ZipFile zipFile = new ZipFile(classPath.toFile());
									ZipEntry zipEntry = zipFile.getEntry(resourcePath.toString());
									if (zipEntry != null) {
										matchedClasspath = true;
									}
									zipFile.close();
								} catch (ZipException e) {
									// Do nothing
								} catch (IOException ioe) {
									AntEditorPlugin.log(ioe);
								}
							}
						}

						// Unmatched resources are gathered into a comma-separated list of quoted
						// paths: if a.txt and img/b.png are both missing, the result is "The
						// following files are not in the Builder classpath: 'a.txt', 'img/b.png'".
						if (!matchedClasspath) {
							if (result == null) {
								result = ""; //$NON-NLS-1$
							}
							if (!result.isEmpty()) {
								result = result.concat(", "); //$NON-NLS-1$
							}
							result = result.concat(
								"'" + resourcePath.toString() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					if (result != null) {
						result = "The following files are not in the Builder classpath: " + //$NON-NLS-1$
							result;
					}

					return result;
				}
			};
		} else {
			return null;
		}
	}
}
