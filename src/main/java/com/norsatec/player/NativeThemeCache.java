package com.norsatec.player;

public final class NativeThemeCache {
    public final G1.l_2 writer;

    public NativeThemeCache(G1.a_2 reader, G1.l_2 writer) {
        this.writer = writer;
    }
}
