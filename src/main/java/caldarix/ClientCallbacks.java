/*
 * Events a client reports: channel and user lists as JSON strings, state changes, errors, text
 * messages, shared photos and voice packets tagged by sender session.
 */
package caldarix;

public interface ClientCallbacks {
    void onChannelsUpdate(String channelsJson);

    void onError(Exception error);

    void onPhotoShared(String senderName, long senderSession, String photoId, String data);

    void onStateChange(long state);

    void onTextMessage(long senderSession, String message, boolean isPrivate);

    void onUsersUpdate(String usersJson);

    void onVoicePacket(long session, long sequence, byte[] voiceData);
}
