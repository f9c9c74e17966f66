package com.example.comando;

/** Clase generada automaticamente por el build (campos del bloque buildConfigField). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.comando";
    public static final String BUILD_TYPE = "debug";
    public static final String LICENSE_PUBLIC_KEY = "MFkwEwSUGqZNbu9HEXKKEpNJzo7IVSjRUbTOGbwCAolSgFeX6CICdubLAQpDlmFxRSDg/Uk1AzKteOnHv4SrrTcqbWkQaZS5vFwDhKfSQ0m4UFaHk2R/gIjUOs==";
    public static final String LICENSE_SERVER = "https://license-server.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
