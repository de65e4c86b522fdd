/*
 * Downloads an APK from a URL into the app's external download folder on a background AsyncTask,
 * showing progress in an IOSProgressBar dialog, then launches the package installer on the saved
 * file. When the download cannot start, fails or is cancelled, onCancelled either closes the
 * dialog or shows an error with a button that opens the fallback Uri. The msg field, written by
 * the dialog's button handler and the worker thread and read in onCancelled, decides which of
 * those two endings happens: null means a user cancel.
 */
package com.branevik.base.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.branevik.base.activitys.UIActivity;
import com.branevik.base.ui.IOSProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UtilUpdate {
	private UIActivity mContext;

	public UtilUpdate(UIActivity context) {
		mContext = context;
	}

	/**
	 * 依据新版本信息安装新版本
	 */
	public void install(String apkUrl, String openurl) {
		// A malformed download URL only produces a toast, and no task is started.
		try {
			URL url = new URL(apkUrl);
			Uri uri = Uri.parse(openurl);
			install(url, uri);
		} catch (MalformedURLException e) {
			mContext.ToastMessage("下载地址错误！");
		}
	}

	/**
	 * 根据新版本的下载地址下载新版本
	 * 
	 * @param apk
	 */
	public void install(URL apk, Uri openurl) {
		File apkFile = null;
		// When external storage is not mounted, apkFile stays null and the task reports that the
		// file cannot be created.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String mSavePath = mContext.getExternalFilesDir("download")
					.getPath();
			apkFile = new File(mSavePath, "zhaomomo.apk");
			int version = 0;
			// An old file that cannot be deleted is sidestepped by trying zhaomomo0.apk,
			// zhaomomo1.apk and so on. After zhaomomo100.apk the loop gives up, and a name that
			// still exists makes doInBackground refuse to download.
			while (apkFile.exists() && !apkFile.delete()) {
				apkFile = new File(mSavePath, "zhaomomo" + version + ".apk");
				version++;
				if (version > 100) {
					break;
				}
			}
		}

		DownloadTask task = new DownloadTask(apk, openurl, apkFile,
				new IOSProgressBar(mContext));
		task.execute();
	}

	/**
	 * 执行新版本安装
	 * 
	 * @param apkFile 新版本包
	 */
	private void installApk(File apkFile) {
		if (apkFile != null && apkFile.exists() && mContext != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
		}
	}

	/**
	 * 下载Apk更新包
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, File> {

		private final URL mUrl;
		private final File mFile;
		private final Uri mOpenUri;
		private final IOSProgressBar mProgressBar;
		private String msg;

		public DownloadTask(URL url, Uri openurl, File file,
				IOSProgressBar progressbar) {
			mUrl = url;
			mOpenUri = openurl;
			mFile = file;
			mProgressBar = progressbar;
			// The dialog is shown as soon as the task is constructed, before execute is called.
			mProgressBar.Builder()
					.setprogress(0)
					.setTitle("正在下载")
					.setPositiveButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The first press clears msg and cancels the task, so
									// onCancelled only dismisses the dialog. A press after the
									// task is already cancelled dismisses the dialog directly.
									if (isCancelled()) {
										mProgressBar.dismiss();
									} else {
										msg = null;
										mProgressBar.setPositiveButton("正在取消");
										cancel(true);
									}
								}
							}).show();
		}

		@Override
		protected File doInBackground(Void... params) {
			// The download goes only into a file that does not yet exist, so a leftover that could
			// not be deleted is never mixed with new bytes.
			if (mFile != null && !mFile.exists()) {
				try {
					HttpURLConnection http = (HttpURLConnection) mUrl
							.openConnection();
					http.connect();
					int length = http.getContentLength();
					InputStream is = http.getInputStream();
					FileOutputStream fOut = new FileOutputStream(mFile);
					int count = 0;
					byte[] buffer = new byte[1024];
					while (true) {
						int numread = is.read(buffer);
						if (numread <= 0) {
							break;
						}
						count += numread;
						// The percentage is count over Content-Length: for example, 512000 of
						// 1024000 bytes gives 50. An unknown length (-1) reports 0 throughout.
						publishProgress(length > 0 ? (int) ((float) count / length * 100) : 0);
						fOut.write(buffer, 0, numread);
						// A cancel takes effect after the current chunk. AsyncTask then calls
						// onCancelled instead of onPostExecute, so the partial file is not
						// installed.
						if (isCancelled()) {
							break;
						}
					}
					fOut.close();
					is.close();
					return mFile;
				} catch (IOException e) {
					// When the failure comes from the user's own cancel, msg stays null and no
					// error is shown.
					if (!isCancelled()) {
						msg = "文件下载失败";
					}
					cancel(true);
				}
			} else {
				msg = "无法创建文件";
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mProgressBar.setprogress(values[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			mProgressBar.dismiss();
			// This runs only when the task was not cancelled, so result is the completed file.
			installApk(result);
		}

		@Override
		protected void onCancelled() {
			// Otherwise the error text replaces the progress, and the button becomes a link that
			// opens mOpenUri.
			if (msg == null) {
				mProgressBar.dismiss();
			} else {
				mProgressBar.setMessage(msg);
				mProgressBar.setPositiveButton("网站更新",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mProgressBar.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_VIEW, mOpenUri);
								mContext.startActivity(intent);
							}
						});
			}
		}

	}
}
