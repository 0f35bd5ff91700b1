/*
 * Declares one callback that hands an implementer a JamaicaDistribution to contribute tool options
 * to.
 */
package com.norrerel.jamaica.eclipse.launcher;

public interface IToolOptionsContributor {

	public abstract void contributeToolOptions(JamaicaDistribution jd);

}
