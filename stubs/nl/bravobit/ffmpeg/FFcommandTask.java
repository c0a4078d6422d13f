// Part of the bravobit android-ffmpeg stand-in: runs one command on a background thread.
package nl.bravobit.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

class FFcommandTask implements FFtask, Runnable {
    private final String[] command;
    private final FFcommandExecuteResponseHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Process process;
    private volatile boolean completed;
    private boolean killed;

    FFcommandTask(String[] command, FFcommandExecuteResponseHandler handler) {
        this.command = command;
        this.handler = handler;
    }

    @Override
    public void run() {
        main.post(handler::onStart);
        StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (this) {
                process = p;
                if (killed) p.destroy();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String l = line;
                    output.append(line).append('\n');
                    main.post(() -> handler.onProgress(l));
                }
            }
            success = p.waitFor() == 0;
        } catch (IOException e) {
            output.append(e);
        } catch (InterruptedException e) {
            output.append(e);
            Thread.currentThread().interrupt();
        }
        completed = true;
        final String message = output.toString();
        final boolean ok = success;
        main.post(() -> {
            if (ok) handler.onSuccess(message);
            else handler.onFailure(message);
            handler.onFinish();
        });
    }

    @Override
    public synchronized void sendQuitSignal() {
        if (process == null || completed) return;
        try {
            OutputStream in = process.getOutputStream();
            in.write('q');
            in.flush();
        } catch (IOException ignored) {
            // the binary has already ended
        }
    }

    @Override
    public boolean isProcessCompleted() {
        return completed;
    }

    @Override
    public synchronized boolean killRunningProcess() {
        if (completed || killed) return false;
        killed = true;
        if (process != null) process.destroy();
        return true;
    }
}
