package ignis.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FightStateTest {
    static final UUID A = new UUID(1, 1), B = new UUID(2, 2);

    static byte[] fight(int round) {
        return Pkt.state(FightState.PH_TURN, round, 45, 0x1, 2)
                .entry(A, "Alder", 4, 1 | 256).entry(B, "Birch", 2, 2048).noVote().bytes();
    }

    @Test
    void stateSnapshotGivesPhaseTimerAndParticipants() {
        FightState.parse(fight(3));
        FightState.State s = FightState.state;
        assertEquals(FightState.PH_TURN, s.phase);
        assertEquals(3, s.round);
        assertEquals(45, s.secLeft);
        assertEquals(2, s.entries.size());
        FightState.Entry a = s.entries.get(0), b = s.entries.get(1);
        assertEquals("Alder", a.name());
        assertTrue(a.active() && a.leader() && !a.prone());
        assertEquals(2, b.hearts());
        assertTrue(b.prone() && !b.active());
    }

    @Test
    void truncatedPacketKeepsThePreviousState() {
        FightState.parse(fight(3));
        FightState.State before = FightState.state;
        byte[] next = fight(4);
        FightState.parse(Arrays.copyOf(next, next.length - 5));
        assertSame(before, FightState.state);
        assertEquals(3, FightState.state.round);
    }
}
