/*
 * Checks the started framework: it collects the symbolic names of bundles still in the INSTALLED
 * state, that is installed but never resolved, and expects none. It then requires that the core
 * bundle's wiring exports its own package, and that the JDT UI bundle is present while the
 * platform is running.
 */
package com.norrerel.jamaica.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

/** The assembled Eclipse: every bundle resolved, the project's bundles among them. */
public class StartTest {

	@Test
	public void everyBundleResolvedAndCoreExported() {
		List<String> unresolved = new ArrayList<>();
		for (Bundle b : FrameworkUtil.getBundle(StartTest.class).getBundleContext().getBundles())
			if (b.getState() == Bundle.INSTALLED)
				unresolved.add(b.getSymbolicName());
		// Comparing the list's text with "[]" makes a failure message name each unresolved bundle.
		assertEquals("unresolved bundles", "[]", unresolved.toString());

		Bundle core = Platform.getBundle("com.norrerel.jamaica.eclipse.core");
		assertNotNull(core);
		BundleWiring wiring = core.adapt(BundleWiring.class);
		boolean exported = false;
		// The flag is OR-ed over all package capabilities, so any one match is enough.
		for (BundleCapability c : wiring.getCapabilities("osgi.wiring.package"))
			exported |= "com.norrerel.jamaica.eclipse.core".equals(c.getAttributes().get("osgi.wiring.package"));
		assertTrue(exported);
		assertTrue(Platform.getBundle("org.eclipse.jdt.ui") != null && Platform.isRunning());
	}
}
