package com.norrerel.jamaica.eclipse.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** Every test class, run inside the started workbench by {@link TestRunner}. */
@RunWith(Suite.class)
@SuiteClasses({ StartTest.class })
public class AllTests {
}
