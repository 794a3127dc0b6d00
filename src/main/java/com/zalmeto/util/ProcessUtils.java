package com.zalmeto.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessUtils {

    public static class Result {
        public String output;
    }

    /**
     * Runs the command through sh (so pipes work) and returns what it printed; throws
     * TimeoutException, after killing it, when it runs past timeoutMs.
     */
    public static Result execute(long timeoutMs, String command) throws Exception {
        Process process = new ProcessBuilder("sh").redirectErrorStream(true).start();
        try {
            OutputStream stdin = process.getOutputStream();
            stdin.write(command.getBytes());
            stdin.write('\n');
            stdin.close();
            // Read on another thread so a command printing more than the pipe holds can't block.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buf = new byte[512];
                    int count;
                    while ((count = in.read(buf)) > 0) {
                        buffer.write(buf, 0, count);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("timed out after " + timeoutMs + " ms: " + command);
            }
            reader.join();
            Result result = new Result();
            result.output = buffer.toString();
            return result;
        } finally {
            process.destroyForcibly();
        }
    }
}
