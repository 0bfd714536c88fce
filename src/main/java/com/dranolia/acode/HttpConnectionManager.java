/*
 * Downloads batches of files on a background thread and reports progress through a Handler. Each
 * key of the task map is a folder path, created if absent, mapped to entries whose index 0 is the
 * file name and index 1 the URL. One client fetches every URL in turn and writes each whole
 * response body to its file. After each attempted download, whether or not it worked, a message
 * with what 1 is posted.
 */
package com.dranolia.acode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpConnectionManager {
	
	public static HttpConnectionManager mgr = null;
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static HttpConnectionManager getInstance() {
		if (mgr == null) {
			mgr = new HttpConnectionManager();
		}
		return mgr;
	}
	
	@SuppressWarnings("unchecked")
	public static void startDownloadWithTasks(final Hashtable<String, ArrayList<String[]>> tasks, final Handler handler)
	{		
		new Thread() {
			public void run() {
				HttpClient client = HttpUtilsAndroid.getHttpClient(60 * 1000);
				HttpResponse response;
				HttpGet get;
				
				Iterator<String> iter = tasks.keySet().iterator();
				int tCount = tasks.size();
				// Counts folders from 1, so the first folder reports 1 of tCount.
				int tIndex = 0;
				while (iter.hasNext()) {
					tIndex++;
					String filePath = iter.next(); 
					File folder = new File(filePath);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					

					
					Log.d("HttpConnectionManager", "DranoliaLog=> createFile: " + filePath);					
					
					ArrayList<String[]> values = tasks.get(filePath);
					int pCount = values.size();
					for (int i = 0; i < pCount; i++) {
						String[] fileInfo = values.get(i);
						
						File file = new File(filePath + "/" + fileInfo[0]);
						// Files already present are skipped before the try block, so they send no
						// progress message and ms[3] can jump.
						if (file.exists()) {
							continue;
						}
						
						get = HttpUtilsAndroid.getGetRequest(fileInfo[1]);
						FileOutputStream fos = null;
						try {
							Log.d("HttpConnectionManager", "DranoliaLog=> StartDwonload: " + fileInfo[1]);
							response = client.execute(get);
							byte[] bys = HttpUtilsAndroid.getResponseEntityBytes(response, null);
							fos = new FileOutputStream(file);
							fos.write(bys);
							
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Aborts the request in every outcome before the shared client runs
							// the next one.
							get.abort();
							try {
								if (fos != null) {
									fos.flush();
									fos.close();
								}
								
								Log.d("HttpConnectionManager", 
										"DranoliaLog=> downLoad " + fileInfo[1] + "completed");
							} catch (IOException e) {
								e.printStackTrace();
							}
							// progress: {task count, current task, file count, current file}
							Message message = handler.obtainMessage();
							message.what = 1;
							int[] ms = new int[4];
							ms[0] = tCount;
							ms[1] = tIndex;
							ms[2] = pCount;
							// Reports the file's position from 1, so the second of three files
							// sends {tCount, tIndex, 3, 2}.
							ms[3] = i + 1;
							message.obj = ms;
							handler.sendMessage(message);
						}
					}
				} 
			};
		}.start();
	}

}
