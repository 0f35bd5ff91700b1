package com.norrerel.jamaica.eclipse.ant_editor.wizards;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Helper class for building a new Jamaica Build File. Contains methods to maintain the
 * Ant-Syntax.
 */
abstract class AbstractJamaicaBuildFileBuilder
{

  /**
   * Current nesting depth, two spaces per level. It never drops below zero.
   */
  private int indentLevel;

  /**
   * Accumulates the whole file. It is never cleared, so every add call appends to the same result.
   */
  private StringBuilder buffer = new StringBuilder();

  /**
   * Must be set before addTaskdef(ToolType) or addTool is called, because both read the
   * distribution from it.
   */
  protected GeneralSettingsWizardPage page;

  protected AbstractJamaicaBuildFileBuilder()
  {
  }

  /**
   * Increases the indent level for future lines added to the buffer.
   */
  protected void increaseIndent()
  {
    ++indentLevel;
  }

  /**
   * Decreases the indent level for future lines added to the buffer.
   */
  protected void decreaseIndent()
  {
    // Clamped so that an unmatched decrease cannot make the indent negative.
    indentLevel = Math.max(0, indentLevel - 1);
  }

  /**
   * Adds the xml info-header to the buffer <code>&#60;?xml version="1.0" encoding="UTF-8"
   * standalone="no"?&#62;</code>.
   */
  protected void addHeader()
  {
    add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"); //$NON-NLS-1$
  }

  /**
   * Adds copyright info somewhere to the file.
   * 
   * @param description A description to appear after the copyright info.
   */
  protected void addCopyright(final String description)
  {
    add("<!-- Example Company Ltd., Sampleville -->"); //$NON-NLS-1$
    add("<!-- " + description + " -->"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Adds a comment line between <code>&#60;!--</code> and <code>--&#62;</code>
   * 
   * @param comment The comment to show
   */
  protected void addComment(final String comment)
  {
    add("<!-- " + comment + " -->"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Starts building the project. It is closed again by calling the
   * <code>endProject()</code> method.
   * 
   * @param name The name of the project.
   * @param basedir A basedir property.
   * @param defaultTarget Default target to be used when this project is executed.
   */
  protected void startProject(final String name, final String basedir, final String defaultTarget)
  {
    add("<project" + (basedir == null ? "" : " basedir=\"" + basedir + "\"")
        + (defaultTarget == null ? "" : " default=\"" + defaultTarget + "\"") + " "
        + "name" + "=\"" + name + "\">");
  }

  /**
   * Adds a taskdef definition to the properties of the current project.
   * 
   * @param taskName The name of the task to define.
   * @param className The name of the class implementing this task.
   * @param classpath A classpath as appropriate for the used ant implementation.
   */
  protected void addTaskdef(final String taskName, final String className, final String classpath)
  {
    // The argument indices differ from the order of the tag's attributes: {0} is the task name,
    // {1} the class and {2} the classpath.
    add(MessageFormat.format("<taskdef classname=\"{1}\" classpath=\"{2}\" name=\"{0}\"/>", //$NON-NLS-1$
        taskName, className, classpath));
  }

  /**
   * Adds a taskdef definition for a tool to the properties of the current project.
   * 
   * @param tool The tool to add taskdefs for
   */
  protected void addTaskdef(final ToolType tool)
  {
    final JamaicaVMDistribution dist = this.page.getDistribution();
    if (dist != null)
    {
      // the distribution may provide no options for this tool
      final IToolOptions toolOpts = dist.getToolOptions(tool);
      if (toolOpts != null)
      {
        final String toolTagname = tool.tagname(dist);
        String toolClasspath = toolOpts.getToolClasspath();
        // Every occurrence of the install directory becomes ${jamaica}. The build file then
        // follows whatever the jamaica property points to. For example, "/opt/j/lib/x.jar" with
        // install directory "/opt/j" becomes "${jamaica}/lib/x.jar".
        toolClasspath = toolClasspath.replace(dist.getInstallDirectory(), "${jamaica}");
        this.addTaskdef(toolTagname, tool.classname(), toolClasspath);
      }
    }

  }

  /**
   * Adds a property definition to the current project.
   * 
   * @param name The name of the property to define.
   * @param value The value of the property.
   */
  protected void addProperty(final String name, final String value)
  {
    add(MessageFormat.format("<property name=\"{0}\" value=\"{1}\"/>", name, value));
  }

  /**
   * Adds a property listing all environment variables which start with line
   * <code>&#60;property environment="your string here" /&#62;</code>
   * 
   * @param envPrefix The prefix of all environment variables to include in the property
   *               list.
   */
  protected void addEnvProperty(final String envPrefix)
  {
    add(MessageFormat.format("<property environment=\"{0}\"/>", envPrefix));
  }

  /**
   * Adds an ant condition which tests if a jamaica property has been set and otherwise
   * set it to the environment variable.
   * 
   * @param envPrefix The prefix of the environment variable set by the user to point to
   *               jamaica.
   */
  protected void addJamaicaCondition(final String envPrefix)
  {
    // In MessageFormat, '{' and '}' produce literal braces. So a prefix "env" gives
    // value="${env.JAMAICA}".
    add(MessageFormat.format("<condition "
        + "property=\"jamaica\" " + "value=\"$'{'{0}.JAMAICA'}'\">", envPrefix));
    increaseIndent();
    // The property is only set when this variable exists. An Ant property that is already defined
    // is not overwritten.
    add(MessageFormat.format("<isset property=\"{0}.JAMAICA\"/>", envPrefix));
    decreaseIndent();
    add("</condition>");
  }

  /**
   * Ant task that fails if the jamaica property has not been set.
   */
  protected void addJamaicaFail()
  {
    add("<fail message=\"Please set the JAMAICA environment variable to a Jamaica "
        + "installation!\" unless=\"jamaica\"/>");
  }

  /**
   * Generates a target for a Jamaica tool.
   * 
   * @param toolType The tool to run in this target.
   * @param antTargetName The name of this ant target.
   * @param depends The depends attribute for ant; can be null.
   * @param unless The unless attribute for ant; can be null.(file or property)
   * @param jamaica The value to set the jamaica attribute to. Just like the value in the
   *               ant property controlling where Jamaica is located in the system. This
   *               has to come resolved!!!
   * @param additionalAttribs Additional attributes for this target.
   * @param executable The executable file name. Can be null if not needed.
   * @param isHostTarget Whether the executable file is for the host platform or a foreign
   *               target.
   * @param options A map of options of type name and value.
   */
  protected void addTool(final ToolType toolType,
      final String antTargetName,
      final String depends,
      final String unless,
      final String jamaica,
      final String additionalAttribs,
      final String executable,
      final boolean isHostTarget,
      final Map<String, PossiblyEscapedString> options)
  {
    add("<target" + (depends == null ? "" : " depends=\"" + depends + "\"") + " "
        + "name" + "=\""
        + antTargetName + "\"" + (unless == null ? "" : " unless=\"" + unless + "\"") + ">");
    increaseIndent();
    // The distribution must not be null, because its tag name and version are read below.
    final JamaicaVMDistribution distro = this.page.getDistribution();
    final String toolName = toolType.tagname(distro);
    add(MessageFormat.format("<{0} jamaica=\"{1}\"{2}>",
        toolName,
        jamaica,
        additionalAttribs == null ? "" : " " + additionalAttribs));
    increaseIndent();
    final int verMaj = distro.getVersionMajor();
    final int verMin = distro.getVersionMinor();

    String optline = "";
    // The option line layout depends on the distribution version. From 8.5 it has an escape
    // attribute. From 6.4 it is a generic option element with a name attribute. For 6.0 to 6.3 the
    // option name itself is the element, with append. Below 6 it has neither. For 8.5 the pattern
    // is <option append="{1}" enabled="true" escape="{2}" name="{0}" value="{3}"/>.
    if ((verMaj == 8 && verMin >= 5) || (verMaj > 8))
    {
      optline = formatTag("option",
          "append",
          "{1}",
          "enabled",
          "true",
          "escape",
          "{2}",
          "name",
          "{0}",
          "value",
          "{3}");
    }
    else
    {
      if ((verMaj == 6 && verMin >= 4) || (verMaj > 6))
      {
        optline = formatTag("option",
            "append",
            "{1}",
            "enabled",
            "true",
            "name",
            "{0}",
            "value",
            "{2}");
      }
      else
      {
        if ((verMaj == 6 && verMin >= 0))
        {
          optline = formatTag("{0}",
              "append",
              "{1}",
              "enabled",
              "true",
              "value",
              "{2}");
        }
        else
        {
          // Below 6 the pattern is <{0} enabled="true" value="{1}"/>, so it takes two arguments.
          optline = formatTag("{0}",
              "enabled",
              "true",
              "value",
              "{1}");
        }
      }
    }

    for (final String optname : options.keySet())
    {
      // Ampersands, less-than signs and double quotes are escaped, since the value is placed
      // inside a double-quoted attribute.
      final String optval = options.get(optname).getString().replace("&", "&amp;").replace("<", "&lt;")
          .replaceAll("\"", "&quot;"); // replace " by &quot;
      // The number of arguments must match the placeholders chosen above. These version checks
      // mirror the ones that built optline.
      if (verMaj < 6)
      {
        add(MessageFormat.format(optline, optname, optval));
      }
      else
      {
        // Requires the distribution to provide options for this tool type.
        final boolean append = distro.getToolOptions(toolType).isAppendable(optname);
        if ((verMaj < 8) || ((verMaj == 8) && (verMin < 5)))
        {
          add(MessageFormat.format(optline, optname, append, optval));
        }
        else
        {
          final boolean escape = options.get(optname).isEscaped();
          add(MessageFormat.format(optline, optname, append, escape, optval));
        }
      }
    }

    decreaseIndent();
    add(MessageFormat.format("</{0}>", toolName));

    if (executable != null)
    {
      // add echo to display successful creation of executable
      addPlainLine("<echo>"); //$NON-NLS-1$
      increaseIndent();

      // The first line
      addPlainLine(com.norrerel.jamaica.eclipse.ant_editor.model.Messages.ToolChunk_The_executable_has_been_created_successfully__);
      // Lines inside echo are nested one level deeper. The executable path is nested one level
      // more.
      increaseIndent();
      // The second line
      addPlainLine(ToolChunk.getWritableString(executable));
      // The third line
      decreaseIndent();
      if (isHostTarget)
      {
        addPlainLine(com.norrerel.jamaica.eclipse.ant_editor.model.Messages.ToolChunk_You_can_launch_it_using_the___Overview___page_in_this_editor__);
      }
      else
      {
        addPlainLine(com.norrerel.jamaica.eclipse.ant_editor.model.Messages.ToolChunk_Please_transfer_it_to_your_target_device_manually__);
      }
      decreaseIndent();

      addPlainLine("</echo>"); //$NON-NLS-1$
    }
    // Closes the indent opened after the target start tag.
    decreaseIndent();
    add("</target>");
  }

  /**
   * Generates a string containing xml elements.
   * 
   * @param elements elements which are emitted in order. The order is [element name] [attribute
   *               name] [attribute value]. The tag end is generated automatically.
   * @return A newly generated string with xml elements, or null if no elements are given.
   */
  protected String formatTag(final String... elements)
  {
    // Even indices hold the element name and then the attribute values. Odd indices hold attribute
    // names, so an odd-length array is expected. For example, ("a","x","1") gives <a x="1"/>,
    // ("a") gives <a/>, and no arguments give null.
    String xmlTag = null;
    if (elements.length > 0)
    {
      xmlTag = "<";
      for (int i = 0; i < elements.length; ++i)
      {
        xmlTag += elements[i];
        if ((i % 2) == 0)
        {
          // Closes the quote opened after the previous attribute name.
          if (i > 0)
            xmlTag += "\"";

          if (i < (elements.length - 1))
            xmlTag += " ";
        }
        else
        {
          if (i < (elements.length - 1))
            xmlTag += "=\"";
        }
      }
      xmlTag += "/>";
    }
    return xmlTag;
  }

  /**
   * Adds an emtpy line to the file.
   */
  protected void addEmptyLine()
  {
    add(""); //$NON-NLS-1$
  }

  /**
   * Adds the given string as an indented line to the buffer.
   * 
   * @param plainLine The String to append.
   */
  protected void addPlainLine(final String plainLine)
  {
    add(plainLine);
  }

  /**
   * Ends the project built by this class. This line closes the xml project tag.
   */
  protected void endProject()
  {
    add("</project>");
  }

  /**
   * Builds the content of this XML Buildfile.
   */
  public abstract String buildJamaicaBuildFileScript();

  /**
   * Returns the result of this builder. This stream can directly be passed to a new file
   * as input.
   * 
   * @return A new stream containing the build result of this class.
   */
  public InputStream getResult()
  {
    // the header declares UTF-8, so encode accordingly
    return new ByteArrayInputStream(this.buffer.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Adds the line given in variable line to the final xml buffer.
   * 
   * @param line The line to add.
   */
  private void add(final String line)
  {
    // Example: indent level 3 gives six spaces.
    String indent = ""; //$NON-NLS-1$
    for (int i = 0; i < this.indentLevel; ++i)
      indent += "  "; //$NON-NLS-1$
    // Trimming drops any whitespace from the caller, so indentation comes only from indentLevel.
    // At level 2, an empty line becomes four spaces and a newline.
    this.buffer.append(indent + line.trim() + "\n"); //$NON-NLS-1$
  }

}
