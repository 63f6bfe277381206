/*
 * Starts a fresh game, waits up to 20 seconds for screen 1, then expects the canvas's menu state
 * to be 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleMenu() throws Exception {
        Game game = Game.start();
        game.awaitScreen(1, 20000);
        assertEquals(0, Game.num(game.canvas, "menuState"));
    }
}
