// Stand-in for bravobit android-ffmpeg's FFtask: one running command.
package nl.bravobit.ffmpeg;

public interface FFtask {
    /** Sends 'q' to the running binary, which then ends its output cleanly. */
    void sendQuitSignal();

    boolean isProcessCompleted();

    /** Kills the binary; true if it was running. */
    boolean killRunningProcess();
}
