/*
 * Street name paired with an update count starting at zero.
 */
package dk.lorlelia.app.model;

public class NotificationUpdate {
    public String street;
    public int updates = 0;
}
