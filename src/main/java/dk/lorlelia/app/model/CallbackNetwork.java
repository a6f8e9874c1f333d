package dk.lorlelia.app.model;

/**
 * This defines the callback interface used, when making network calls.
 * One of 4 functions will be called - success(), failure(), serverFailure() or networkFailure()
 */
public interface CallbackNetwork {

    void success(Object result);

    /**
     * statusCode is 0 when the error carried no HTTP response.
     */
    void failure(int statusCode, String message);

    void serverFailure();

    void networkFailure();
}
