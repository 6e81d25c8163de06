package com.rentarel.rentaRelReader;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
