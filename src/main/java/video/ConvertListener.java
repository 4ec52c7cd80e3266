package video;

/**
 * Told how a VideoConverter run goes.
 */
public interface ConvertListener {

    void onSuccess();

    /** Share of the input written, 0 to 1. */
    void onProgress(float progress);

    void onFailure();
}
