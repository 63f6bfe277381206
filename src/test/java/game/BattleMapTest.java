package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BattleTest's war on city 8, then on its battle map: a village shop paid from the army's gold, and
 * the withdraw order that takes both generals back to city 11.
 */
public class BattleMapTest {
    @Test
    public void villageShopThenWithdraw() throws Exception {
        BattleTest.warOnCity8();
        new BattleTest().a_warOpensTheBattleMapOfTheCity();
        BattleThread t = BattleTest.t;
        BattleCanvas c = BattleTest.c;
        Game g = BattleTest.g;
        // 161 walks from 18,7 to the village (terrain 1) at 13,10; mobility given for the walk
        assertEquals(161, t.playerArmy[0]);
        assertEquals(1, t.occupancy[10][13] & 0x1f);
        t.playerMobility = 30;
        // the view scrolled to the right edge first: walking left scrolls it back, the cursor stays on him
        BattleTest.cursorAt(31, 7);
        BattleTest.order(18, 7, 0);
        g.press(Game.DOWN, 3).press(Game.LEFT, 5);
        assertEquals(13, BattleTest.cursorX());
        g.key(Game.FIRE);
        assertEquals("\u662f\u5426\u8fdb\u5165\u6751\u5e84?", Game.get(c, "promptText"));
        // yes: the shop (screen 17); the first item is bought with the battle's gold
        g.key(Game.FIRE).awaitScreen(17, 5000);
        assertTrue(c.shopFromBattle);
        BattleTest.tap(Game.FIRE, () -> (Boolean) Game.get(c, "confirming"));
        g.key(Game.FIRE).awaitScreen(20, 5000);
        int item = t.weapons[161];
        assertEquals(1000 - t.itemPrices[item], t.playerGold);
        int gold = t.playerGold;
        // withdraw (order 4) by the first general: each general in turn picks city 11, the only choice
        BattleTest.day();
        // the shop left phase at 1 (bought): the next key resumes the day
        BattleTest.tap(Game.RIGHT, () -> t.phase == 0);
        int members = t.generalCount[11], cityGold = t.gold[11];
        BattleTest.order(13, 10, 4);
        assertEquals(1, t.candidateCount);
        assertEquals(11, t.candidates[0]);
        g.key(Game.FIRE);
        assertEquals(175, t.actingGeneral);
        g.key(Game.FIRE);
        g.await("war over", 10000, () -> c.screenId != 20);
        // both are in city 11 with the gold left; city 8 stays the enemy's
        assertEquals(members + 2, t.generalCount[11]);
        assertEquals(161, t.cityGenerals[11][members]);
        assertEquals(175, t.cityGenerals[11][members + 1]);
        assertEquals(Math.min(9999, cityGold + gold), t.gold[11]);
        assertTrue(t.cityOwners[8] != t.rulers[t.playerIndex]);
    }

    @Test
    public void tacticKind14OnTheMapCorner() {
        // the target stands on terrain 5 in the bottom right cell 31,18, its side's mark 0x80
        // also on the cell above it; the attacker (0x40) is at 30,18
        BattleThread t = new BattleThread();
        t.playerArmyX[0] = 30;
        t.playerArmyY[0] = 18;
        t.aiArmyX[0] = 31;
        t.aiArmyY[0] = 18;
        t.occupancy[18][30] = 0x40;
        t.occupancy[18][31] = (byte) 0x85;
        t.occupancy[17][31] = (byte) 0x80;
        assertEquals(0x11, t.neighbourFlags((byte) 31, (byte) 18));
        assertTrue(t.canAttack(0, 0, (byte) 14, true));
    }
}
