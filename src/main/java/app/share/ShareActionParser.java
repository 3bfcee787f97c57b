/*
 * Maps action-sheet sharing entries from XML onto a SharingData object via android.sax listeners.
 * parseActionSheet only registers listeners under root/actionsheet/action; they fire later as the
 * document is parsed. Text of body, handler and raw_url collects in one shared ShareAction, and at
 * the end of each action element a valid one is copied and applied by its handler name.
 */
package app.share;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

public abstract class ShareActionParser {

    /**
     * This method applies a sharing action to the given sharing data.
     *
     * @param aParent      SharingData
     * @param aShareAction ShareAction
     */
    static void dispatchAction(SharingData aParent, ShareAction aShareAction) {
        applyAction(aParent, aShareAction);
    }

    /**
     * This method parses action sheet sharing data.
     *
     * @param root          Element
     * @param parentSharing SharingData
     */
    public static void parseActionSheet(Element root, final SharingData parentSharing) {
        // Shared by all the listeners below and reused across successive action elements.
        final ShareAction action = new ShareAction();

        Element actionSheet = root.getChild("actionsheet");
        Element itemAction = actionSheet.getChild("action");

        // Child text listeners fire as each child closes, before the enclosing action's end
        // listener reads the collected values.
        itemAction.getChild("body").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                action.setTitle(body);
            }
        });

        itemAction.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String handler) {
                action.setHandler(handler);
            }
        });

        itemAction.getChild("raw_url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                action.setRawUrl(body);
            }
        });

        itemAction.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (action.isValid()) {
                    // A copy is dispatched because the shared action is cleared next; valid means
                    // a non-empty handler plus a non-empty title or raw URL.
                    dispatchAction(parentSharing, new ShareAction(action));
                    action.clear();
                }
            }
        });
    }

    /**
     * This method applies a sharing action.
     *
     * @param aParent      SharingData
     * @param aShareAction ShareAction
     */
    private static void applyAction(SharingData aParent, ShareAction aShareAction) {
        // defaultShare sets the share body from the title and the URL from the raw URL; htmlShare
        // sets only the HTML body; any other handler changes nothing.
        if (StringUtils.isNotEmpty(aShareAction.getHandler())) {
            if (aShareAction.getHandler().equals("defaultShare")) {
                aParent.setShareBody(aShareAction.getTitle());
                aParent.setShareUrl(aShareAction.getRawUrl());
            }
            else if (aShareAction.getHandler().equals("htmlShare")) {
                aParent.setHtmlBody(aShareAction.getTitle());
            }
        }
    }
}
