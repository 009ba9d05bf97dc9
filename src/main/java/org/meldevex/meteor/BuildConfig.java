package org.meldevex.meteor;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
