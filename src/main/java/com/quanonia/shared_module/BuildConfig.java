package com.quanonia.shared_module;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanonia.shared_module";
  public static final String BUILD_TYPE = "Final";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String ACTIVITY_NAME = "com.quanonia.application.MainActivity";
  public static final boolean AGQ_ENABLED = false;
  public static final boolean CHECK_LICENSE = true;
  public static final boolean OBB_DOWNLOADER = true;
  public static final boolean FULL_APK = false;
  public static final String RESOURCES_PACKAGE_NAME = "com.quanonia.afterpulse";
  public static final String JAVA_LOG_TAG = "krm_java";
  public static final int OBB_VERSION_CODE = 20914003;
  public static final String LIB_NAME = "realpunch";
  public static final String PUSH_API_ID = "YOUR_PUSH_API_ID";
  public static final boolean MULTITHREADED = true;
  public static final boolean DEBUGABLE = false;
  public static final String PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
}
