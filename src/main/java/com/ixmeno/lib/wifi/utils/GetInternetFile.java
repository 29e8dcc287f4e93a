/*
 * Unpacks a gzip file into another file on the calling thread, while a progress dialog is shown
 * through a Handler on the given looper. getFile builds the dialog and posts its show call. It
 * then streams the decompressed bytes to the output in chunks of up to 2 MB, posting a progress
 * update after each chunk. At the end it dismisses the dialog and calls the finish listener if one
 * was set.
 */
package com.ixmeno.lib.wifi.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.lib.utils.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.zip.GZIPInputStream;

public class GetInternetFile extends Thread 
{
	/**
	 * Looper whose thread runs every dialog show and update posted by getFile.
	 */
	private Looper oParentLooper;
    private OnFinishListener onFinishListener = null;

	public GetInternetFile(Looper oParentLooper)
	{
		this.oParentLooper = oParentLooper;
	}

	/**
	 * onFinish runs on the thread that called getFile, not on the looper.
	 */
	public static abstract class OnFinishListener  
	{
		public abstract void onFinish();
	};

	public void getFile(Context oContext, String sPath, String sPathOut) 
	{
        Log.d("start decompress file");
		final ProgressDialog oPd = new ProgressDialog(oContext);
		oPd.setMax(100);
		oPd.setMessage("Decompress database file");
		oPd.setTitle("Decompress");
		oPd.setProgress(0);
        new Handler(oParentLooper).post(new Runnable() 
        {
			public void run() 
			{
                Log.d("show progress dialog");
				oPd.show();
			}
		});
		boolean bDone = false;
		try 
		{
			// The input is layered as file stream, then gzip decoding, then buffering. Closing
			// input closes all three layers.
			final FileInputStream in = new FileInputStream(sPath);
			InputStream stream = new GZIPInputStream(in);
			InputStream input = new BufferedInputStream(stream);
			OutputStream output = new FileOutputStream(sPathOut);
			// nSize is the compressed file size, read from the raw file channel.
			long nSize = in.getChannel().size();
			long total = 0;
			Log.d("in file size = " + nSize);

            // Buffer of 1024 × 1024 × 2 = 2,097,152 bytes per read.
            byte[] data = new byte[1024*1024*2] ;
            int count;
            while ((count = input.read(data)) != -1) 
            {
                total += count;
                output.write(data, 0, count);
                // This is the integer quotient of decompressed bytes written by the compressed
                // size. With a 3 MB input and 7 MB written, it yields 2.
                final int nProgress = (int) (total / nSize);
                Log.d("decompress file progress " + total + " / " + nSize + " = " + nProgress);
                // A new Handler and Runnable are posted for every chunk; each captures that
                // chunk's value.
                new Handler(oParentLooper).post(new Runnable() 
                {
					public void run() 
					{
						oPd.setProgress(nProgress);
						oPd.setMessage("Progress " + nProgress + "%");
					}
				});
			}

            output.flush();
			output.close();
			input.close();
			bDone = true;
		}
		catch (BufferOverflowException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		// The dialog is dismissed in any case; the listener is called only when the file was
		// unpacked whole.
		oPd.dismiss();
        Log.d("finish decompress file");
        if(bDone && onFinishListener != null) onFinishListener.onFinish();
	}

    public void setOnFinishListener(OnFinishListener onFinishListener) 
	{
        this.onFinishListener = onFinishListener;
    }	
}
