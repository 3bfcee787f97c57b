/*
 * Downloads a PDF feed on a worker thread and hands the result to its PDFFragment on the main
 * thread. loadData starts the download to a fixed file name. The worker posts a complete or failed
 * message to a main-looper Handler, which tells the cached fragment to show its launch button or
 * an error.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FileUtil;

import app.structure.IdRes;

public class PDFHandler extends NavigationHandler {
	private static final String TAG = "PDFHandler";
	/**
	 * Every download reuses this one name, and PDFFragment opens the file by the same name.
	 */
	public static final String TEMP_FILENAME = "download.pdf";
    public static final String JSON_VALUE = "pdf";

	protected PDFFragment fragment = null;
	protected Handler messageHandler;
	
	public PDFHandler() {
		this.type = HandlerType.PDF;
		Log.i(TAG, "Creating PDF handler");
		// Bound to the main looper, so the fragment's views are touched only on the UI thread,
		// whichever thread sends the message.
		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
	        public void handleMessage( Message msg ) {
	            int what = msg.what;
	            if ( what == IdRes.FILE_DOWNLOAD_COMPLETE ) {
	            	Log.i(TAG, "Got download complete message");
	            	// fragment is null if getFragment() was not called before the download finished
	            	// or after resetFragment(); the message is then ignored.
	            	if (fragment != null)
	            		fragment.initializeContent();
	            } else if ( what == IdRes.FILE_DOWNLOAD_FAILED ) {
	                if (fragment != null)
	                    fragment.showError();
	            } else {
	                super.handleMessage( msg );
	            }
	        };
		};
		Log.i(TAG, "Message handler created");
	}
	
	//#region Overrides
	
	@Override 
	public HandlerFragment getFragment() {
		// Created lazily and cached, so download messages reach the same fragment the screen shows
		// until resetFragment clears it.
		if (fragment == null)
			fragment = new PDFFragment(this);
		return fragment;
	}

    @Override
    public boolean loadData(String url) {
    	// Only a null URL is rejected. True is returned as soon as the thread starts, before the
    	// download has finished or succeeded.
    	if (url == null)
            return false;

        Log.i(TAG, "Loading data from "+url);

        // Launch loading in a background thread
        Thread loadingThread = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		Log.i(TAG, "Beginning download");
        		if (FileUtil.downloadFile(url, TEMP_FILENAME, null)) {
        			Log.i(TAG, "Download complete");
        			messageHandler.sendEmptyMessage(IdRes.FILE_DOWNLOAD_COMPLETE);
        		} else {
        			Log.i(TAG, "Download failed");
        			messageHandler.sendEmptyMessage(IdRes.FILE_DOWNLOAD_FAILED);
        		}
        	}
        });
    	
    	loadingThread.start();
    	
    	return true;
    }
    
    @Override
    public void resetFragment() {
        fragment = null;
    }
	
	//#endregion
	
}
