// Stand-in for the distribution's tools jar: a node of an option's value syntax.
package com.norrerel.optionsparser.ast;

public abstract class SyntaxTree {
}
