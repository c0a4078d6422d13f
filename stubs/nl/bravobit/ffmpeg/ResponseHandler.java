// Stand-in for bravobit android-ffmpeg's ResponseHandler.
package nl.bravobit.ffmpeg;

public interface ResponseHandler {
    void onStart();

    void onFinish();
}
