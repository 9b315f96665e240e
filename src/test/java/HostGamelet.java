/**
 * The MIDlet the tests boot MicroEmulator with: it is the game's own Gamelet, but leaves the
 * canvas to the test, which steps it one frame at a time.
 */
public class HostGamelet extends Gamelet {
    public void startApp() {
        instance = this;
    }
}
