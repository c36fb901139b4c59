package util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output stream that drops what is written to it. The first write prints a one-line notice
 * to the target stream instead, so the user knows where the output went. The target is never
 * closed.
 */
public class InhibitedOutputStream extends OutputStream {
    private static final byte[] NOTICE =
        "(output to System.out is suppressed from here on)\n".getBytes(StandardCharsets.UTF_8);

    private final OutputStream target;
    private boolean noticed = false;

    /** Creates a stream that drops its output, telling so once on the target stream. */
    public InhibitedOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        notice();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (len > 0) {
            notice();
        }
    }

    private void notice() throws IOException {
        if (!noticed) {
            noticed = true;
            target.write(NOTICE);
            target.flush();
        }
    }
}
