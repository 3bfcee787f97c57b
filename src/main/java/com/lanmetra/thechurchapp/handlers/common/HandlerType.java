package com.lanmetra.thechurchapp.handlers.common;

/**
 * The kind of screen or action a navigation handler stands for (NavigationHandler.type).
 */
public enum HandlerType {
    /**
     * Read through GsonAdapters, these names match in any case, so renaming one changes the feed
     * text it accepts.
     */
    Undefined,
    AuthBrowser,
    AuthLogin,
    DynamicMedia,
    Email,
    ExternalBrowser,
    Home,
    Inbox,
    InternalBrowser,
    MediaDetail,
    MediaDownloads,
    NativeShell,
    PDF,
    PlayAudio,
    PlayVideo,
    Prompt,
    Reader,
    Settings
}
