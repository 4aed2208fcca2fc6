package com.calvonor.ahsanstudio.app354;

/**
 * Result of reading a local or remote file's tags. Success carries AudioData.empty(), since a file
 * has no stream status; failure carries -1 and the reader's message, which may be null.
 */
interface LocalMetadataListener {

    void onError(int code, String message);

    void onSuccess(AudioData audioData);
}
