/*
 * Retries payment records left as files in a tbg_payment directory next to the app's files
 * directory. getFileDir reads the first line of the first file and gives it, with the file, to
 * RePostPaymentTask. It runs again at once after a success, after 30 s after a failure, and after
 * 300000 ms when the directory is empty. An empty file is deleted and the next file is checked
 * straight away. If the directory does not exist, no further run is scheduled.
 */
package com.cytalor.platform.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.RePostPaymentTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheckBillingHandler {

	private Context context;
	private static CheckBillingHandler instance;
	private Handler mHandler = new Handler();

	Runnable r = new Runnable() {
		@Override
		public void run() {
			getFileDir();
		}
	};

	public CheckBillingHandler(Context context) {
		this.context = context;
		getFileDir();
	}

	/**
	 * Lazy single instance: the first caller's context is kept and later contexts are ignored.
	 * Construction starts the retry loop.
	 */
	public static CheckBillingHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CheckBillingHandler(context);
		}
		return instance;
	}

	private void getFileDir() {
		LogHelp.i("getFileDir");
		File tempFile = null;
		String dirPath = context.getFilesDir().getParent()
				+ File.separator
				+ "tbg_payment";
		File file = new File(dirPath);
		if (file.isDirectory()) {
			File[] fileArray = file.listFiles();
			if (fileArray == null || fileArray.length == 0) {
				mHandler.postDelayed(r, 300000);
				return;
			}
			tempFile = fileArray[0];

			String s = readFileData(tempFile.getName());
			if (TextUtils.isEmpty(s)) {
				tempFile.delete();
				mHandler.post(r);
			} else {
				new RePostPaymentTask(context,
						new RePostPaymentTask.OnPostListener() {
							@Override
							public void onPostResult(boolean isSuccess,
									int status) {
								if(!isSuccess){
									mHandler.postDelayed(r, 30 * 1000);
								}else{
									mHandler.post(r);
								}
							}
						}, s, tempFile).execute();
			}
		}
	}

	/**
	 * Reads only the first line of the file. It returns "" after an IOException and null for an
	 * empty file; getFileDir treats both as empty.
	 */
	public String readFileData(String fileName) {
		String dirPath = context.getFilesDir().getParent()
				+ File.separator
				+ "tbg_payment" + File.separator + fileName;
		String s = "";
		try {
			RandomAccessFile f = new RandomAccessFile(new File(dirPath), "rwd");
			s = f.readLine();
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Cancels pending runs and drops the instance, so the next getInstance starts a new loop.
	 */
	public void onDestory() {
		mHandler.removeCallbacks(r);
		instance = null;
	}

}
