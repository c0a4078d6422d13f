// Stand-in for bravobit android-ffmpeg's FFcommandExecuteResponseHandler.
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler extends ResponseHandler {
    /** The whole output, when the binary exits with code 0. */
    void onSuccess(String message);

    /** One output line. */
    void onProgress(String message);

    /** The whole output, when the binary exits with another code or cannot start. */
    void onFailure(String message);
}
