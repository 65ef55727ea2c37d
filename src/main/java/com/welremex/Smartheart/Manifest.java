/*
 * Exposes one permission name string as a nested constant for code to reference.
 */
package com.welremex.Smartheart;

public final class Manifest
{
   public static final class permission
   {
       public static final String C2D_MESSAGE = "com.welremex.Smartheart.permission.C2D_MESSAGE";
   }
}
