package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.assertEquals;

import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;

/** The content type of build files: a build file of the editor is one, an ordinary Ant file is not. */
public class ContentTypeTest {

	@Test
	public void onlyBuildFilesOfTheEditorHaveTheContentType() throws Exception {
		IJavaProject jp = project("anteditor.contenttype", null);
		assertEquals("com.norrerel.jamaica.eclipse.ant_editor.JamaicaBuildFileContentType",
				write(jp, "a.xml", buildFile("")).getContentDescription().getContentType().getId());
		assertEquals("org.eclipse.ant.core.antBuildFile",
				write(jp, "b.xml", buildFile("").replace("JAMAICA_ANT_EDITOR_VERSION", "VERSION")).getContentDescription()
						.getContentType().getId());
		assertEquals("org.eclipse.ant.core.antBuildFile", write(jp, "c.xml", buildFile("")
				.replace("com.norrerel.jamaica.tools.ant.", "org.example.")).getContentDescription().getContentType().getId());
	}
}
