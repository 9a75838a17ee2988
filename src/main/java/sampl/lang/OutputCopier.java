package sampl.lang;

import java.io.IOException;
import java.io.InputStream;

/** Copies a process's output to System.out until it ends. */
public final class OutputCopier implements Runnable {
    private final InputStream in;

    public OutputCopier(Process process) {
        in = process.getInputStream();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                System.out.write(buffer, 0, n);
                System.out.flush();
            }
        } catch (IOException e) {
            // The process has gone.
        }
    }
}
