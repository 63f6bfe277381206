package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** A new year: generals due that year appear in their city, scripted arrivals join and show on screen 19 (code 12). */
public class YearTest {
    @Test
    public void generalsAppearInTheNewYear() throws Exception {
        Game g = Game.start();
        g.awaitScreen(1, 20000);
        BattleThread t = g.thread;
        MonthsTest.allyAll(t);
        t.currentYear = 198;
        t.currentMonth = 12;
        MonthsTest.newGame(g);
        assertEquals("the player's ruler is general 4", 4, t.rulers[t.playerIndex]);
        int hidden = t.hiddenCount[26];

        // lib116.jg row 115 is due in 199 in city 26; scripted arrival 200 joins general 4's (the ruler's) city in 199
        MonthsTest.play(g, () -> MonthsTest.events.contains(12), null);
        assertEquals(199, t.currentYear);
        assertEquals(1, t.currentMonth);
        assertEquals(hidden + 1, t.hiddenCount[26]);
        assertEquals(115, t.hiddenGenerals[26][hidden]);
        String ruler = null, arrival = null;
        for (int c = 1; c < 37; c++) {
            String members = Arrays.toString(Arrays.copyOf(t.cityGenerals[c], t.generalCount[c]));
            ruler = members.matches(".*\\b4\\b.*") ? members : ruler;
            arrival = members.matches(".*\\b200\\b.*") ? members : arrival;
        }
        assertEquals("200 joins the ruler's city", ruler, arrival);
    }
}
