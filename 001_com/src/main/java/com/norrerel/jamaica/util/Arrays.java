package com.norrerel.jamaica.util;

/**
 * Defines a number of utility methods for arrays.
 */
public class Arrays
{
  /**
   * Returns the depth of an array, that is, the number [] that follows the
   * class name. 
   *
   * @return the array depth or zero
   */
  private static native int nativeGetArrayDepth(Object arr);
    
  /**
   * Public wrappers over the native queries. Per their contract both answer zero rather than
   * failing, so callers must treat zero as a possible result.
   */
  public static int getArrayDepth(Object arr)
  {
      return nativeGetArrayDepth(arr);
  }
      
  /**
   * Returns the length of an array.
   *
   * @return the array length or zero
   */
  private static native int nativeGetArrayLength(Object arr);
        
  public static int getArrayLength(Object arr)
  {
      return nativeGetArrayLength(arr);      
  }
  
}
