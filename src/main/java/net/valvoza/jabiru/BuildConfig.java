package net.valvoza.jabiru;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
