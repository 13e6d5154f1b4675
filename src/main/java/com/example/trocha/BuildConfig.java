package com.example.trocha;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.intevra.trocha";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean PUENTE = false;
    public static final String VERSION_NAME = "1.4";
    public static final int VERSION_CODE = 5;

    // Configuración de actualizaciones
    public static final String UPDATE_URL = "https://updates.example/zonagamers/apk/trocha2.json";
    public static final String NUEVA_URL = "https://updates.example/zonagamers/apk/TrochaExtrema.apk";
}
