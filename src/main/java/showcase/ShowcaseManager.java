package showcase;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

/**
 * Finds the showcase overlay (ShowcaseDialogFragment) shown in the current activity, so that a
 * newly shown app can dismiss one left over from the previous app.
 */
public class ShowcaseManager
{
    /** The showcase overlay shown now. */
    public static class ActiveShowcase
    {
        private final ShowcaseDialogFragment dialog;

        ActiveShowcase(ShowcaseDialogFragment dialog)
        {
            this.dialog = dialog;
        }

        /** 1 for a showcase, 2 for a prompt (the ShowcaseStyle's position, counted from 1). */
        public int getType()
        {
            ShowcaseContentHandler handler = dialog.getHandler();
            // A dialog with no content handler counts as DEFAULT.
            ShowcaseContentHandler.ShowcaseStyle style = handler != null ? handler.getStyle() : ShowcaseContentHandler.ShowcaseStyle.DEFAULT;
            // The number follows the order of ShowcaseStyle's constants, so reordering them
            // changes what callers receive.
            return style.ordinal() + 1;
        }
    }

    /**
     * Nothing is cached: every call looks up the fragment again.
     */
    public static boolean isShowcaseAvailable()
    {
        return getActiveShowcase() != null;
    }

    /** Null when the current activity shows no showcase. */
    public static ActiveShowcase getActiveShowcase()
    {
        Activity activity = TheChurchApp.getCurrentActivity();
        // instanceof is false for null, so having no current activity also means no showcase.
        if (!(activity instanceof FragmentActivity))
        {
            return null;
        }
        // Only a showcase added to the support fragment manager under this tag is found.
        Fragment fragment = ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG);
        return fragment instanceof ShowcaseDialogFragment ? new ActiveShowcase((ShowcaseDialogFragment)fragment) : null;
    }

    public static void dismissShowcase()
    {
        ActiveShowcase showcase = getActiveShowcase();
        if (showcase != null)
        {
            showcase.dialog.dismiss();
        }
    }
}
