package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {
    @Test
    public void unificationShowsScoreRankAndEndingTexts() throws Exception {
        Game g = Game.start();
        g.awaitScreen(1, 20000);
        BattleThread t = g.thread;
        MonthsTest.allyAll(t);
        MonthsTest.newGame(g);
        // At his last command the player holds all 36 cities, every other ruler is gone; the land
        // is at its best but for commerce, which is nil.
        MonthsTest.play(g, () -> g.canvas.screenId == 23, () -> {
            for (byte city = 1; city < 37; city++) {
                t.cityOwners[city] = t.rulers[1];
                t.factionCities[1][city - 1] = city;
                t.agriculture[city] = 999;
                t.commerce[city] = 0;
                t.disasterPrevention[city] = 99;
                t.population[city] = 990000;
                t.publicOrder[city] = 99;
            }
            t.cityCounts[1] = 36;
            for (int k = 2; k <= 7; k++) {
                t.factionIds[k] = 0;
                t.cityCounts[k] = 0;
            }
        });
        assertEquals(0, Game.num(t, "actionCode"));
        assertEquals(t.names[t.rulers[1]] + GameText.endingTexts[0], Game.get(g.canvas, "statusText"));
        // the weakest aspect, commerce (1), ranks the ending; its texts follow one a key
        assertEquals(1, t.rank);
        assertEquals(0, t.narrativeTiers[1]);
        for (int aspect = 1; aspect < 7; aspect++) {
            g.press(Game.FIRE);
            assertEquals(t.narrativeTexts[aspect][t.narrativeTiers[aspect]], Game.get(g.canvas, "statusText"));
        }
        assertEquals(4, t.narrativeTiers[2]);
        assertEquals(5, t.narrativeTiers[3]);
        g.press(Game.FIRE);
        // agriculture 100 + flood control 30 + population 100 + support 70, and the generals' share
        assertTrue(t.unificationScore >= 30);
        g.await("the summary", 2000, () -> ("统一度:" + t.unificationScore + " 分数:" + t.score).equals(Game.get(g.canvas, "statusText")));
    }
}
