/*
 * Screen shown for a PDF feed item: it waits while PDFHandler downloads the file, then offers a
 * button that opens the file in an external viewer. PDFHandler calls initializeContent when its
 * download finishes. That call swaps the progress view for the launch button. The button's
 * listener builds a FileProvider content URI for the downloaded file and starts an ACTION_VIEW
 * intent for it.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtil;

import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

import java.io.File;

public class PDFFragment extends HandlerFragment {

	private static final String TAG = "PDFActivity";
	public static final String MIME_TYPE_PDF = "application/pdf";

    /**
     * Public no-argument constructor, which the framework requires to recreate the fragment.
     */
    public PDFFragment() {}

    @SuppressLint("ValidFragment")
    public PDFFragment(PDFHandler handler) {
        super(handler);
    }

	//#region Event Handlers

    private View.OnClickListener createPdfButtonListener() {
    	return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launch into an outside PDF viewer
				File downloadDir = FileUtil.getDownloadDirectory();
                PDFHandler pdfHandler = (PDFHandler)handler;
                // The path is the download directory plus the fixed name that PDFHandler passes to
                // its downloader.
                File pdfFile = new File(downloadDir, PDFHandler.TEMP_FILENAME);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the outside viewer open the content URI served by this app's
                // provider.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    Uri uri = FileProvider.getUriForFile(getActivity(), String.format("%s.provider", "com.example.churchapp"), pdfFile);
                    intent.setDataAndType(uri, MIME_TYPE_PDF);
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
					// Show this error message when the user doesn't have a PDF viewer
					AppUtil.showToast(getActivity(), getString(StringResources.error_cannot_handle_pdf));
					Log.e(TAG, e.toString(), e);
					// The host activity is closed because the PDF cannot be shown inside this app.
					getActivity().finish();
				}
			}
		};
    }

    //#endregion

    //#region Lifecycle Events

    @Override
    public int getLayoutResourceId() {
        return LayoutRes.pdf;
    }

    @Override
    public void initializeContent() {
    	// Without a handler there is no feed URI for the title, so nothing is set up.
    	if (handler == null)
    		return;

        setTitle(handler.getFeedUri().toString());

        // If the view does not exist yet when the download finishes, only the title is set here.
        if (getView() != null) {
            getView().findViewById(IdRes.pdf_downloading).setVisibility(View.GONE);

            Button button = (Button)getView().findViewById(IdRes.pdf_launch);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(createPdfButtonListener());
            showContent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#ffD9D9D9"));
        return view;
    }

    //#endregion

}
