/*
 * Describes a JamaicaVM installation to JDT launching. It picks a runner by launch mode, and it
 * reports the Java version by having the VM evaluate its "java.version" system property, while a
 * flag keeps a nested call from starting a second evaluation.
 */
package com.norrerel.jamaica.eclipse.launcher.vm;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;

/**
 * A JamaicaVM installation.
 */
public class JamaicaVM extends AbstractVMInstall
{
	/**
	 * True only while getJavaVersion is evaluating properties; a call made during that time
	 * returns null at once.
	 */
	private boolean getJavaVersionMethodCallingEvaluateSysProps = false;

	public JamaicaVM(IVMInstallType type, String id)
	{
		super(type, id);
	}

	@Override
	public IVMRunner getVMRunner(String mode)
	{
		if(ILaunchManager.RUN_MODE.equals(mode)) return new JamaicaVMRunner(this);
		if(ILaunchManager.DEBUG_MODE.equals(mode)) return new JamaicaVMDebugRunner(this);
		
		// Any mode other than run or debug gets no runner.
		return null;
	}

	@Override
	public String getJavaVersion()
	{
		String retval = null;
		Map<String, String> sysprops = null;
		// guard against re-entrant calls while the system properties are evaluated
		if(!getJavaVersionMethodCallingEvaluateSysProps)
		{
			try
			{
				getJavaVersionMethodCallingEvaluateSysProps = true;
				sysprops = this.evaluateSystemProperties(new String[]
				{ "java.version" }, new NullProgressMonitor());
				retval = sysprops.get("java.version");
			}
			catch(CoreException e)
			{
				// retval is still null here, and the finally block still clears the flag.
				return retval;
			}
			finally
			{
				getJavaVersionMethodCallingEvaluateSysProps = false;
			}
		}
		return retval;
	}
}
