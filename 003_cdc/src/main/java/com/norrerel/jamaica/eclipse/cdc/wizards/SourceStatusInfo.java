/*
 * A simple status whose single error code serves as both code and severity. It starts at 0, which
 * IStatus treats as OK, and setError stores a message and sets 4, the IStatus ERROR value. isOK
 * and matches read only that code, and children, exception and plugin are always null.
 */
package com.norrerel.jamaica.eclipse.cdc.wizards;

import org.eclipse.core.runtime.IStatus;

public class SourceStatusInfo implements IStatus {
  
  private int errorCode = 0;
  private String message = null;

  public IStatus[] getChildren() {
    return null;
  }

  public int getCode() {
    return errorCode;
  }

  public Throwable getException() {
    return null;
  }

  public String getMessage() {
    return message;
  }

  public String getPlugin() {
    return null;
  }

  public int getSeverity() {
    return errorCode;
  }

  public boolean isMultiStatus() {
    return false;
  }

  public boolean isOK() {    
    if(errorCode == 0){
      return true;
    }else{
      return false;
    }
  }

  public boolean matches(int severityMask) {
    // Bitwise test, so after setError matches(IStatus.ERROR) is true and matches(IStatus.WARNING)
    // is false.
    if((errorCode&severityMask) != 0){
      return true;
    }else{
      return false;
    }
  }

  public void setError(String errorMessage){
    this.message = errorMessage;
    errorCode = 4;
  }
}
