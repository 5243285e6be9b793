// Stand-in for Oblik's SenseClientState: whether the player has the Sense and has it switched on.
package com.votive.oblik.sense;

public final class SenseClientState {
    private SenseClientState() {}

    public static volatile boolean withSense;
    public static volatile boolean senseEnabled;
}
