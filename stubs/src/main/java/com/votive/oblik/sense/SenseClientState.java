// Stand-in for Oblik's SenseClientState: whether the player has the Sense and has it on (both set by -Doblik.sense=true).
package com.votive.oblik.sense;

public final class SenseClientState {
    private SenseClientState() {}

    public static volatile boolean withSense = Boolean.getBoolean("oblik.sense");
    public static volatile boolean senseEnabled = Boolean.getBoolean("oblik.sense");
}
