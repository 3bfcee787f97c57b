package com.lanmetra.util;

/**
 * Told once when a requested guest token has arrived (GuestTokenProvider.requestGuestToken).
 */
public interface CompletionHandler
{
    /**
     * Takes no arguments: it only signals that the token request finished.
     */
    void onComplete();
}
