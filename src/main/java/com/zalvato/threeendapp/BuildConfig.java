package com.zalvato.threeendapp;

/**
 * 受控测试构建配置。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean THREE_END_ALLOW_ISOLATED_TEST_ORIGIN = false;
    public static final String APPLICATION_ID = "com.zalvato.threeendapp"; // 应用包名。
    public static final String BUILD_TYPE = "controlled"; // 构建类型：controlled 为受控测试。
    public static final String VERSION_NAME = "0.1.96-controlled"; // 展示给用户的版本名。
    public static final int VERSION_CODE = 100; // 发布版本号。
    public static final String BUILD_TIME_TEXT = "12-01 03:04"; // 构建时间显示值。
    public static final boolean SHOW_TEST_BUILD_STAMP = true; // 是否显示测试版标识。
    public static final String THREE_END_API_ORIGIN = "https://threeend-api.example"; // 网站 API 根地址。
    public static final String THREE_END_RELEASE_CERT_SHA256 = "D08400965FA0B1E538D40F6AEB8552C212DC4CFA78FF822275BA276A09D650C0"; // 三端应用发布证书 SHA-256 指纹。
    public static final String A483_RELEASE_CERT_SHA256 = "FFFB6A1AA3357C8CA7F580A62A6707AB68097964F8D5EA828CCC821E16D81FBD"; // A483 发布证书 SHA-256 指纹。
    public static final boolean WATCH_EMULATOR_SWITCH = true; // 是否启用手表模拟测试切换。
}
