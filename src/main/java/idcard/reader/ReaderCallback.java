package idcard.reader;

/**
 * Told when the reader reports status 2 or 3.
 */
public interface ReaderCallback {
    void onEvent();
}
