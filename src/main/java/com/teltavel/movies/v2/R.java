package com.teltavel.movies.v2;

public final class R {
    public static final class raw { public static final int isrgrootx1=0x7f030000; }
    public static final class mipmap { public static final int ic_launcher=0x7f020000; }
    public static final class drawable { public static final int tv_banner=0x7f050000; }
    public static final class string { public static final int app_name=0x7f040000; }
}
