package com.commonsware.cwac.loaderex;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
