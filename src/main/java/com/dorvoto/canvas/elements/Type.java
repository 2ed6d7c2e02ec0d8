/*
 * Maps element type names such as "compoundpath" to constants; find matches case-insensitively and
 * falls back to UNKNOWN when nothing matches, null included.
 */
package com.dorvoto.canvas.elements;

public enum Type {
   SHAPE("shape"),
   RASTER("raster"),
   TEXT("text"),
   PATH("path"),
   CANVAS("canvas"),
   COM_PATH("compoundpath"),
   GROUP("group"),
   UNKNOWN("");

   private String string;

   private Type(String name) {
      this.string = name;
   }

   public static Type find(String name) {
      for (Type t : values()) {
         if (t.string.equalsIgnoreCase(name)) {
            return t;
         }
      }
      return UNKNOWN;
   }
}
