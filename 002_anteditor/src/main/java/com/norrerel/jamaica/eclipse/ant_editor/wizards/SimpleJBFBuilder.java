/*
 * Generates the Ant build file text for a Jamaica application from the wizard page's settings.
 * buildJamaicaBuildFileScript emits lines through inherited helpers: a project header, classpath
 * variable properties, environment checks, tool taskdefs, and one build target. That target's
 * options map is filled from the page, and an optional launch target follows it. The method
 * returns null on success or an error message when the distribution, builder tool or classpath
 * describer is missing. The wizard writes getResult to the file only after a null return. The
 * application name is the destination when the page has no main class, otherwise the main class.
 */
package com.norrerel.jamaica.eclipse.ant_editor.wizards;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.BoxiOptions;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;

class SimpleJBFBuilder extends AbstractJamaicaBuildFileBuilder {

  /**
   * A space-separated list of class patterns, passed as includeClasses only in no-main-class mode,
   * where smart linking is switched off.
   */
  private String includeNativeClasses = "java.lang..." + " " + //
  		                             " java.io... java.net..." + //
  		                             " java.nio.MappedByteBuffer" + //
  		                             " java.sql..." + //
  		                             " java.util.zip..." + //
  		                             " javax.realtime..." + //
  		                             " com.norrerel.jamaica.lang..." + //
  		                             " sun.misc.GC" + " sun.misc.Unsafe" + //
  		                             " sun.nio.ch.IOUtil" + //
  		                             " sun.nio.ch.ServerSocketChannelImpl" + //
  		                             " sun.nio.ch.PipeDispatcher" + //
  		                             " sun.nio.ch.DatagramChannelImpl" + //
  		                             " sun.reflect.ConstantPool" + //
  		                             " sun.rmi.server.MarshalInputStream";

  public SimpleJBFBuilder(GeneralSettingsWizardPage page) {
    // Stores the page in the inherited field that every generation step reads from.
    this.page = page;
  }

  @Override
  public String buildJamaicaBuildFileScript() {
    addHeader();

    // The third argument is the same build_<name> target name later given to addTool, with "." as
    // the base directory.
    startProject(page.getNoMainClass() ? page.getDestination() : page.getMainClass(), ".", //$NON-NLS-1$
                 builderTargetName(page.getNoMainClass() ? page.getDestination() : page.getMainClass()));
    increaseIndent();
    addCopyright(MessageFormat.format("Jamaica Buildfile for application ''{0}''",
                                      page.getNoMainClass() ? page.getDestination() : page.getMainClass()));

    // The version comment is written only when the plugin reports a version.
    if (AntEditorPlugin.getDefault().getAntEditorVersion() != null) {
      addPlainLine("<!-- JAMAICA_ANT_EDITOR_VERSION=" + //$NON-NLS-1$
                   AntEditorPlugin.getDefault().getAntEditorVersion() + //
                   " -->"); //$NON-NLS-1$
    }

    JamaicaVMDistribution dist = page.getDistribution();
    // Lines already emitted stay in the buffer on an early return, but the wizard throws before
    // writing anything when the result is non-null.
    if (dist == null) {
      return "No JamaicaVM distribution linked to Wizard page.";
    }

    ToolType builder = null;
    IToolOptions builderOpts = null;
    // Prefers the public JAMAICA tool and falls back to JAMAICA_INTERNAL; if neither has options,
    // the message names only JAMAICA.
    if ((builderOpts = dist.getToolOptions(ToolType.JAMAICA)) != null) {
      builder = ToolType.JAMAICA;
    } else
      if ((builderOpts = dist.getToolOptions(ToolType.JAMAICA_INTERNAL)) != null) {
        builder = ToolType.JAMAICA_INTERNAL;
      } else {
        return ToolType.JAMAICA.toolname() + " not available.";
      }

    AntEditorPlugin.StringClasspathDescriber scd = AntEditorPlugin.getClasspath(page.getProject());
    if (scd == null) {
      return "Could not retrieve the string classpath describer.";
    }

    // Each variable location becomes a property holding its default value; the same locations are
    // turned into ${name} references in the classpath below.
    if (!scd.variableLocations.isEmpty()) {
      addEmptyLine();
      addComment("Classpath variable defaults");
      for (String e : scd.variableLocations) {
        addProperty(scd.varName(e), scd.varValue(e));
      }
    }

    // The same "env" name is passed to addEnvProperty and addJamaicaCondition.
    addEnvProperty("env");

    addJamaicaCondition("env");

    addJamaicaFail();

    // The selected builder's taskdef is emitted, and the three helper tools always get one too,
    // whichever builder was chosen.
    addTaskdef(builder);
    addTaskdef(ToolType.JAMAICAH);
    addTaskdef(ToolType.JARACCELERATOR);
    addTaskdef(ToolType.PROFILE_ANALYZER);

    addEmptyLine();

    // LinkedHashMap keeps insertion order, so target comes first and classpath last when the map
    // is iterated.
    Map<String, PossiblyEscapedString> options = new LinkedHashMap<String, PossiblyEscapedString>();
    options.put("target", PossiblyEscapedString.plain(page.getTarget()));

    if (page.getNoMainClass()) {
      options.put("XnoMain", PossiblyEscapedString.plain("true"));
      options.put("destination", PossiblyEscapedString.plain(page.getDestination()));
      options.put("smart", PossiblyEscapedString.plain("false"));
      options.put("includeClasses", PossiblyEscapedString.plain(includeNativeClasses));
    } else {
      options.put("main", PossiblyEscapedString.plain(page.getMainClass()));
    }

    // The tmpdir default is looked up for the selected target, and "tmp" is used when the tool has
    // none.
    PossiblyEscapedString tmpDefault = builderOpts.getDefaultValue("tmpdir",
                                                                   page.getTarget());
    options.put("tmpdir", tmpDefault != null ? tmpDefault : PossiblyEscapedString.plain("tmp"));
    options.put("interpret", PossiblyEscapedString.plain("true"));

    // Both branches use the XdefineProperty key; for example, port 2712 in non-blocking mode gives
    // "jamaica.scheduler_events_port=2712".
    if (page.getCreateThreadMonitorApp()) {
      if (page.getThreadMonitorBlockingMode()) {
        options.put("XdefineProperty",
                    PossiblyEscapedString.plain("jamaica.scheduler_events_port_blocking=" +
                                                page.getTracePort()));
      } else {
        options.put("XdefineProperty",
                    PossiblyEscapedString.plain("jamaica.scheduler_events_port=" +
                                                page.getTracePort()));
      }
    }

    // Classpath order is output folders first, then libraries, then variable-based entries.
    List<PossiblyEscapedString> cpItems = new ArrayList<PossiblyEscapedString>();
    for (String s : scd.outputLocations) {
      cpItems.add(PossiblyEscapedString.plain(s));
    }
    for (String s : scd.libraryLocations) {
      cpItems.add(PossiblyEscapedString.plain(s));
    }
    if (!scd.variableLocations.isEmpty()) {
      String modLoc;
      for (String e : scd.variableLocations) {
        /*
         * Replace the variable name by an ant property reference; the dollar
         * sign and braces are escaped so that the replacement takes them
         * literally.
         */
        modLoc = e.replaceFirst(scd.varName(e), "\\$\\{" + scd.varName(e) + "\\}");
        // For example, if varName(e) is FOO and e is FOO/lib/a.jar, the entry becomes
        // ${FOO}/lib/a.jar, which resolves against the property emitted above.
        cpItems.add(PossiblyEscapedString.plain(modLoc));
      }
    }
    // The check looks at the JAMAICA tool's options even when the internal builder was chosen; in
    // the BoxiOptions case, a space is passed to join as an extra separator.
    if (dist.getToolOptions(ToolType.JAMAICA) instanceof BoxiOptions) {
      options.put("classpath", builderOpts.join(cpItems, Arrays.asList(File.pathSeparator, " ")));
    } else {
      options.put("classpath", builderOpts.join(cpItems, Arrays.asList(File.pathSeparator)));
    }

    addEmptyLine();
    String version = dist.getVersion();
    String guessedExecName;
    if (page.getNoMainClass()) {
      guessedExecName = page.getDestination();
    } else {
      guessedExecName = page.getMainClass();
      // check if version is 6.3* or newer: => use class name without package, if
      // applicable
      if ((dist.getVersionMajor() == 6 && dist.getVersionMinor() >= 3) ||
          dist.getVersionMajor() > 6) {
        guessedExecName = AntEditorPlugin.getSimpleClassName(guessedExecName);
      }
    }
    // The extension is appended only if the name does not already end with it, so repeated
    // generation does not double it.
    if (!guessedExecName.endsWith(AntEditorPlugin.getExeExtension())) {
      guessedExecName += AntEditorPlugin.getExeExtension();
    }

    // Besides the options, the arguments are the build target name, the availability property name
    // (only when a launch target is wanted), the ${jamaica} home, the version attributes and the
    // executable path under the project. The last flag is true only when the chosen target equals
    // the host target.
    addTool(builder, builderTargetName(page.getNoMainClass() ? page.getDestination() : page.getMainClass()),
            null, //
            page.getCreateExecLaunchTarget() ?
                                             "jamaica.executable_of_" + //$NON-NLS-1$
                                                                       builderTargetName(page.getNoMainClass() ? page.getDestination() : page.getMainClass()) +
                                                 "_available" : null, //$NON-NLS-1$
            "${jamaica}", //
            ToolType.isInternalType(builder) ?
                                             "version=\"" + version.substring(0, version.indexOf('-')) + "\" " + //$NON-NLS-1$ //$NON-NLS-2$
                                                 "release=\"" + version.substring(version.indexOf('-') + 1) +
                                                 '"' :
                                                 null,
            AntEditorPlugin.resolve(new Path(page.getProject()).append(guessedExecName)),
            dist.getHostTarget().equals(page.getTarget()), options);
    addEmptyLine();
    // Returns to project level after the build target; the launch target raises the indent again
    // itself.
    decreaseIndent();

    if (page.getCreateExecLaunchTarget()) {
      increaseIndent();

      addPlainLine("<target name=\"launch_" +
                   (page.getNoMainClass() ? page.getDestination() : page.getMainClass()) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$

      increaseIndent();

      // This property name has to match the one passed to addTool above, because it links the
      // launch target to the build target.
      addPlainLine("<available file=\"" + //$NON-NLS-1$
                   guessedExecName + "\" " + "property" + "=\"" + //$NON-NLS-1$ //$NON-NLS-2$
                   "jamaica.executable_of_" + //$NON-NLS-1$
                   builderTargetName(page.getNoMainClass() ? page.getDestination() : page.getMainClass()) +
                   "_available" + //$NON-NLS-1$
                   "\"/>"); //$NON-NLS-1$
      // Runs the build target before executing the binary.
      addPlainLine("<antcall target=\"" + //$NON-NLS-1$
                   builderTargetName(page.getNoMainClass() ? page.getDestination() : page.getMainClass()) +
                   "\"/>"); //$NON-NLS-1$
      // With resolveexecutable, Ant resolves the executable name against the project base
      // directory before the execution directory.
      addPlainLine("<exec executable=\"" + guessedExecName + "\" " + "resolveexecutable" + //$NON-NLS-1$ //$NON-NLS-2$
                   "=\"true\"/>"); //$NON-NLS-1$

      decreaseIndent();
      addPlainLine("</target>"); //$NON-NLS-1$
      addEmptyLine();

      decreaseIndent();
    }

    endProject();
    // null tells the wizard that generation succeeded.
    return null;
  }

  /**
   * For example, com.foo.Main gives build_com.foo.Main.
   */
  private static String builderTargetName(String mainClass) {
    return "build_" + mainClass;
  }

}
