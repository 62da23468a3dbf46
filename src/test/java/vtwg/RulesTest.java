/*
 * Checks the pure rule functions that the jobs in JobsTest rest on, with no loaded mod and no
 * waiting. The functions covered are the choice of cell mode and coverage from the global climate,
 * the noise threshold for a coverage share, the bolt decision, smite kinds and bystanders, and the
 * curves for snow, hearing and sight. Regions.frozen is shared static state, so it is set only
 * inside a try and cleared in finally.
 */
package vtwg;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {

    @Test
    void globalClimateChoosesTheCellMode() {
        Regions.frozen = true;
        try {
            Regions.update(0.5f, 0.9f, 1f, 0.9f, 0.1f, false, false, false, 0f, 100);
            assertEquals(1, Regions.mode);          // rain wins over fog
            assertTrue(Regions.fogGaps);            // humid, calm rain
            float cover = Regions.covPrecip;
            Regions.update(0.5f, 0f, 1f, 0.9f, 0.1f, true, false, false, 1f, 100);
            assertFalse(Regions.fogGaps);           // not in snow
            assertTrue(Regions.covPrecip > cover);  // storms cover more
            // With no rain, fog 0.5 gives mode 2. The next two calls differ only in their fourth
            // argument, 0.7 against 0.5, which gives mode 3 against mode 0.
            Regions.update(0f, 0.5f, 1f, 0.9f, 0.1f, false, false, false, 0f, 100);
            assertEquals(2, Regions.mode);
            Regions.update(0f, 0.2f, 0.8f, 0.7f, 0.1f, false, false, false, 0f, 100);
            assertEquals(3, Regions.mode);
            Regions.update(0f, 0.2f, 0.8f, 0.5f, 0.1f, false, false, false, 0f, 100);
            assertEquals(0, Regions.mode);
            // In mode 0, precipAt passes the given value through.
            assertEquals(0.6f, Regions.precipAt(0, 0, 0.6f));
            Regions.update(0.5f, 0f, 1f, 0.9f, 0.1f, false, true, false, 0f, 100);
            assertEquals(0.5f, Regions.precipAt(0, 0, 0.5f)); // admin-forced passes through
        } finally { Regions.frozen = false; }
    }

    @Test
    void thresholdLeavesTheCoveredShareOfTheFieldAbove() {
        assertTrue(Regions.threshold(0.2f) > Regions.threshold(0.5f));
        assertTrue(Regions.threshold(0.5f) > Regions.threshold(0.8f));
        int above = 0;
        // Samples 2000 spread-out points. With coverage 0.3, about 30% of the samples should lie
        // above the threshold, within 0.08.
        for (int i = 0; i < 2000; i++) if (Regions.field(i * 911.0, i * 577.0, i * 3.1, 0) > Regions.threshold(0.3f)) above++;
        assertEquals(0.3, above / 2000.0, 0.08);
    }

    @Test
    void boltTakesTheNearestPlayerInRange() {
        float[] xs = {3, 5, 15, 30}, ys = {0, 0, 0, 0}, point = new float[2];
        boolean[] inRange = {false, true, true, true}, solid = {true, true, true, true};
        // Aimed at (4, 0). Player 0 at x=3 is out of range, so player 1 at x=5 takes the bolt
        // (code 2) and the point becomes its position. Player 0, one tile off, gets 1; players 2
        // and 3 are too far and get -1.
        assertArrayEquals(new int[] {1, 2, -1, -1}, Lightning.decide(4, 0, xs, ys, inRange, solid, 0.5f, 0.3f, point));
        assertArrayEquals(new float[] {5, 0}, point);
        // The only change is the draw, 0.1 instead of 0.5, which falls below 0.3 and turns player
        // 1's code from 2 into 3.
        assertArrayEquals(new int[] {1, 3, -1, -1}, Lightning.decide(4, 0, xs, ys, inRange, solid, 0.1f, 0.3f, point));
        // nobody within striking distance: the bolt lands where it was aimed
        assertArrayEquals(new int[] {-1, -1, -1, -1}, Lightning.decide(60, 0, xs, ys, inRange, solid, 0.5f, 0.3f, point));
        assertArrayEquals(new float[] {60, 0}, point);
    }

    @Test
    void smiteIntensityAndBystanders() {
        assertEquals(Lightning.DIRECT, Lightning.smiteKind(Lightning.MODE_BURN, 0f, 1f));
        assertEquals(Lightning.SIDE, Lightning.smiteKind(Lightning.MODE_NEAR, 0f, 1f));
        assertEquals(Lightning.KILL, Lightning.smiteKind(Lightning.MODE_KILL, 1f, 0f));
        // In random mode the draw is compared with 0.3: 0.2 gives KILL and 0.4 gives DIRECT.
        assertEquals(Lightning.KILL, Lightning.smiteKind(Lightning.MODE_RANDOM, 0.2f, 0.3f));
        assertEquals(Lightning.DIRECT, Lightning.smiteKind(Lightning.MODE_RANDOM, 0.4f, 0.3f));
        // Distances from (0, 0) are 3, 8, 9 and 1. The player at 3 gets SIDE, the one at 8 gets
        // GROUND and the one at 9 gets nothing; the one at 1 is skipped because its flag is false.
        assertArrayEquals(new int[] {Lightning.SIDE, Lightning.GROUND, -1, -1},
                Lightning.bystanders(0, 0, new float[] {3, 8, 9, 1}, new float[4], new boolean[] {true, true, true, false}));
    }

    @Test
    void deepSnowFactor() {
        // Only the last call slows, to 0.15. The others give 1, from a false flag, a zero or a
        // small first argument.
        assertEquals(1f, DeepSnow.factorFor(1f, 0.45f, false));
        assertEquals(1f, DeepSnow.factorFor(0f, 0.45f, true));
        assertEquals(1f, DeepSnow.factorFor(0.1f, 0.45f, true));
        assertEquals(0.15f, DeepSnow.factorFor(1f, 0.95f, true), 1e-6f);
    }

    @Test
    void hearingAndSightCurves() {
        assertEquals(1f, Rules.hearingFactor(0, 0, 0, 0, 0.5f, 0, 0.55f));
        // With the first argument at 1 and a 0.2 floor, the result is 0.725. With every argument
        // at its maximum and a 0.55 floor, the curve stops at 0.55.
        assertEquals(0.725f, Rules.hearingFactor(1, 0, 0, 0, 0.5f, 0, 0.2f), 1e-6f);
        assertEquals(0.55f, Rules.hearingFactor(1, 1, 1, 1, 1f, 0, 0.55f));
        assertEquals(0.4f, Rules.hearingFactor(0, 0, 0, 0, 0.5f, 1f, 0.2f), 1e-6f);
        assertEquals(1f, Rules.sightFactor(0, 0, 0, 0, 0.5f, 0.4f));
        assertEquals(0.55f, Rules.sightFactor(0, 1, 0, 0, 0.5f, 0.2f), 1e-6f);
        assertEquals(0.4f, Rules.sightFactor(1, 1, 1, 1, 1f, 0.4f));
    }
}
