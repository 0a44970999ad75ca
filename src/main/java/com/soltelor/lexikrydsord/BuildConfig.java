package com.soltelor.lexikrydsord;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
