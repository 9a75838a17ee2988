package sampl.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies what is available on in to out until stop is set; it polls rather than blocks, so it
 * ends soon after stop.
 */
public final class StreamCopier implements Runnable {
    private final InputStream in;
    private final OutputStream out;
    public volatile boolean stop;

    public StreamCopier(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!stop) {
                int n = Math.min(in.available(), buffer.length);
                if (n > 0) {
                    n = in.read(buffer, 0, n);
                    out.write(buffer, 0, n);
                    out.flush();
                } else
                    Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // The process has gone.
        }
    }
}
