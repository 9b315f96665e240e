import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrontEndTest extends GameHarness {
    @Test
    public void startReachesTheMainMenu() {
        assertEquals(7, state());
        press(-7);
        assertEquals(0, GameCanvas.volume);
        assertEquals(1, state());
        frames(60);
        assertEquals(0, state());
        press(-5);
        assertEquals(2, state());
    }
}
