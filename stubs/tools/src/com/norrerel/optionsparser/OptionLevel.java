// Stand-in for the distribution's tools jar: the level of a tool option.
package com.norrerel.optionsparser;

public enum OptionLevel {
	NORMAL, EXTENDED, INTERNAL
}
