package app.share;

import com.lanmetra.util.StringUtils;

public class ShareAction {
    private String title = null;
    private String handler = null;
    private String rawUrl = null;

    /**
     * This method returns the title.
     *
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * This method returns the sharing handler.
     *
     * @return String
     */
    public String getHandler() {
        return handler;
    }

    /**
     * This method returns the raw url.
     *
     * @return String
     */
    public String getRawUrl() {
        return rawUrl;
    }

    /**
     * This method returns a boolean flag indicating whether this sharing action is valid.
     */
    public boolean isValid() {
        // Valid only when a handler is set and at least one of title or raw url is non-empty.
        boolean titleOrRawUrlValid = StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(rawUrl);
        return (StringUtils.isNotEmpty(handler) && titleOrRawUrlValid);
    }

    /**
     * This method clears the sharing data.
     */
    public void clear() {
        title = null;
        handler = null;
        rawUrl = null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public void setRawUrl(String aRawUrl) {
        this.rawUrl = aRawUrl;
    }

    /**
     * Copy constructor used so a parsed action survives the reuse and clearing of the original.
     */
    public ShareAction(ShareAction action) {
        this.title = action.getTitle();
        this.handler = action.getHandler();
        this.rawUrl = action.getRawUrl();
    }

    public ShareAction() {
    }
}
