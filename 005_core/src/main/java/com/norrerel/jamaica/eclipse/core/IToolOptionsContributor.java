/*
 * Callback that receives each Jamaica distribution to contribute tool options for.
 */
package com.norrerel.jamaica.eclipse.core;

public interface IToolOptionsContributor {

	void contributeToolOptions(AbstractJamaicaDistribution jd);
	
}
