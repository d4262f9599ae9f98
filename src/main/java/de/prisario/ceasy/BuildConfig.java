package de.prisario.ceasy;

public final class BuildConfig {

    public static final String WONDERPUSH_CLIENT_ID          = "";
    public static final String WONDERPUSH_CLIENT_SECRET      = "";
    public static final String WONDERPUSH_SENDER_ID          = "";
    public static final boolean WONDERPUSH_AUTO_INIT         = false;
}
