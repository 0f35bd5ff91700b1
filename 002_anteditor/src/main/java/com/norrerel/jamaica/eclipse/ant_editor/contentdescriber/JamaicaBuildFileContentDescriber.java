/*
 * Recognises build files that declare a Jamaica tool taskdef and carry the editor's version tag
 * comment. The whole text is read into one string, then tested against two whole-content regexes,
 * and both must match. The describe overloads serve Eclipse content-type detection by mapping the
 * test to VALID or INVALID. The static File overload lets other code run the same test directly
 * and turns any I/O failure into false.
 */
package com.norrerel.jamaica.eclipse.ant_editor.contentdescriber;

import com.norrerel.jamaica.eclipse.ant_editor.model.VersionTag;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

public class JamaicaBuildFileContentDescriber implements
		ITextContentDescriber {

	public static final String JAMAICA_BUILD_FILE_CONTENT_TYPE_ID = "com.norrerel.jamaica.eclipse.ant_editor.JamaicaBuildFileContentType";
	
	/**
	 * Captures the class name of a taskdef written as one element ending in "/>"; because the
	 * leading .* is greedy, when there are several taskdefs the capture comes from the last one
	 * that fits.
	 */
	private static final Pattern jamaicaTaskdefPattern = Pattern.compile(".*<taskdef.*classname=\"(\\w[\\.\\w]*)\".*/>.*");
	private static final Pattern jamaicaAntEditorTagPattern = Pattern.compile(".*<!--[ ]*"+VersionTag.VERSION_TAG_PATTERN.pattern()+"[ ]*-->.*");
	
	@Override
	public int describe(Reader contentReader, IContentDescription contentDescription)
			throws IOException {
		boolean xmlMatches = isJamaicaAntEditorXML(contentReader);
		return xmlMatches ? ITextContentDescriber.VALID : INVALID;
	}

	@Override
	public int describe(InputStream contents,
			IContentDescription description) throws IOException {
		InputStreamReader ir = new InputStreamReader(contents);
		return describe(ir, description);
	}

	@Override
	public QualifiedName[] getSupportedOptions() {
		// No options are supported, so describe never fills the content description.
		return new QualifiedName[0];
	}

	public static boolean isJamaicaAntEditorXML(File file) {
		boolean retval = false;
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file));
			retval = isJamaicaAntEditorXML(reader);
		} catch (IOException e) {
			// treated as if regexp did not match
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// treated as if regexp did not match
			}
		}
		return retval;
	}

	/**
	 * Reads the reader to its end without closing it. Lines are appended without separators, so
	 * elements split over several lines still match the single-line patterns. Both tests must
	 * pass: the taskdef class name must map to a non-null ToolType, and the text must hold the
	 * version tag inside an XML comment, with optional spaces around it.
	 */
	public static boolean isJamaicaAntEditorXML(Reader fileReader)
			throws IOException {
		BufferedReader bufferedContentReader = new BufferedReader(fileReader);
		String xmlLine = null;
		StringBuilder xmlContent = new StringBuilder();
		while ((xmlLine = bufferedContentReader.readLine()) != null) {
			xmlContent.append(xmlLine);
		}
		Matcher jamaicaTaskdefMatcher = jamaicaTaskdefPattern.matcher(xmlContent.toString());
		String taskdefClassName = null;
		boolean hasJamaicaTaskdef = jamaicaTaskdefMatcher.matches() && (taskdefClassName = jamaicaTaskdefMatcher.group(1)) != null && ToolType.valueOfClassname(taskdefClassName) != null;
		Matcher jamaicaAntEditorTagMatcher = jamaicaAntEditorTagPattern.matcher(xmlContent.toString());
		boolean hasJamaicaAntEditorTag = jamaicaAntEditorTagMatcher.matches();
		if (hasJamaicaTaskdef && hasJamaicaAntEditorTag) {
			return true;
		}
		else {
			return false;
		}
	}
}
