/*
 * Models alternative conditions under which an option is enabled: each link names another option
 * and a Range, and further links are tried through orElse. Call setOption before relying on
 * fulfilled.
 */
package com.norrerel.jamaica.eclipse;

import com.norrerel.jamaica.eclipse.ui.VisualOption;
import com.norrerel.jamaica.range.Range;

import java.util.Hashtable;

public class Dependency {
  /**
   * Has no option name, so setOption leaves it unresolved and fulfilled always returns true.
   */
  public final static Dependency INDEPENDENT = new Dependency();

  private String dependsOnOptionname;

  private VisualOption dependsOnOption = null;

  private Range range;

  private Dependency orElse;

  public Dependency(String dependsOnOptionname, Range range, Dependency orElse) {
    this.dependsOnOptionname = dependsOnOptionname;
    this.range = range;
    this.orElse = orElse;
  }

  public Dependency(String dependsOnOptionname, Range range) {
    this(dependsOnOptionname, range, null);
  }

  private Dependency() {
    dependsOnOptionname = null;
    range = null;
    orElse = null;
  }

  /**
   * Resolves the named option from the table and registers the owner's option as its dependent
   * child, then repeats down the orElse chain. A second call on one link throws InternalError.
   */
  public void setOption(Hashtable options, String dependencyOwner) {
    if (this.dependsOnOption != null) {
      throw new InternalError("Tried to set option twice!");
    }

    if (this.dependsOnOptionname != null) {
      this.dependsOnOption = (VisualOption) options
          .get(this.dependsOnOptionname);
      this.dependsOnOption.addDependendChild((VisualOption) options
          .get(dependencyOwner));
    } else {
      return;
    }

    if (this.orElse != null) {
      this.orElse.setOption(options, dependencyOwner);
    }
  }

  /**
   * True if this option lies within the range or any later link holds. A link whose option was
   * never resolved counts as true.
   */
  public boolean fulfilled() {
    if (this.dependsOnOption != null) {
      if (!this.dependsOnOption.withIn(this.range)
          && (this.orElse == null || !this.orElse.fulfilled())) {
        return false;
      }
    }
    return true;
  }
}
