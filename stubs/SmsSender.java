/**
 * Stand-in for the phone's SMS billing service, which cannot be had here. No message is ever
 * sent: every send fails, so each paid feature stays unpaid. Results are 0 before a send, 1 for a
 * paid send and -1 for a failed one.
 */
public final class SmsSender {
    static int firstResult;
    static int secondResult;

    static void send(String number, String text, int attempt) {
        if (attempt == 0) {
            firstResult = -1;
        } else {
            secondResult = -1;
        }
    }
}
