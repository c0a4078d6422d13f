// Stand-in for bravobit android-ffmpeg's FFmpeg: runs Debian's /usr/bin/ffmpeg, since its Android binaries cannot run here.
package nl.bravobit.ffmpeg;

import android.content.Context;
import java.io.File;

public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    public boolean isSupported() {
        return new File(BINARY).canExecute();
    }

    /** cmd are the arguments after "ffmpeg"; the handler is called on the main looper. */
    public FFtask execute(String[] cmd, FFcommandExecuteResponseHandler handler) {
        if (cmd.length == 0) throw new IllegalArgumentException("shell command cannot be empty");
        String[] command = new String[cmd.length + 1];
        command[0] = BINARY;
        System.arraycopy(cmd, 0, command, 1, cmd.length);
        FFcommandTask task = new FFcommandTask(command, handler);
        new Thread(task, "ffmpeg").start();
        return task;
    }
}
