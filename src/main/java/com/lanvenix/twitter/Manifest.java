/*
 * Holds one permission name as a string constant for other code.
 */
package com.lanvenix.twitter;

public final class Manifest
{
   public static final class permission
   {
      public static final String C2D_MESSAGE="com.cnn.mobile.android.phone.permission.C2D_MESSAGE";

   } 
}
