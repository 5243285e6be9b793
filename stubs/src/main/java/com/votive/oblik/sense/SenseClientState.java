// Stand-in for Oblik's SenseClientState: whether the player has the Sense and has it switched on (Oblik's server says
// so; here -Doblik.sense=true at start).
package com.votive.oblik.sense;

public final class SenseClientState {
    private SenseClientState() {}

    public static volatile boolean withSense = Boolean.getBoolean("oblik.sense");
    public static volatile boolean senseEnabled = Boolean.getBoolean("oblik.sense");
}
