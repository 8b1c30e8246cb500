/*
 * Holds fixed string constants, each a category name prefixed with #, covering REST, phone, call,
 * video, push, encryption and database.
 */
package com.alretix.util;

public class Tag {

  public static final String REST = "#Rest";
  public static final String LPHONE = "#LPhone";
  public static final String CALL = "#Call";
  public static final String VIDEO = "#Video";
  public static final String PUSH = "#Push";
  public static final String ENCRYPT = "#Encrypt";
  public static final String DB = "#Database";

}
