package com.example.sudoku;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.sudoku";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4.0";
    public static final String API_BASE_URL = "https://sudoku.example";
    public static final String GOOGLE_WEB_CLIENT_ID = "000000000000-example.apps.googleusercontent.com";
    public static final Boolean PLAY_GAMES_CONFIGURED = true;
}
