/*
 * Callback receiving either a result object or a failure message.
 */
package dk.lorlelia.app.model;

public interface CallbackModel {
    void success(Object result);

    void failure(String message);
}
