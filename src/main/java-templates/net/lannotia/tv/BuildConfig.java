package net.lannotia.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.lannotia.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.4.5";
    /** Servidor Xtream por defecto. */
    public static final String SERVIDOR = "http://203.0.113.10";
    /** Dirección del archivo de actualizaciones. */
    public static final String ACTUALIZACION = "${actualizacion}";
    /** Fuerza la interfaz de TV. */
    public static final boolean FORZAR_TV = false;
}
