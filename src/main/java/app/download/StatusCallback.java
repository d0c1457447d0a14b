/*
 * Receives status updates as a title plus an active item count.
 */
package app.download;

public interface StatusCallback {

    void onStatus(String title, long activeCount);

}
