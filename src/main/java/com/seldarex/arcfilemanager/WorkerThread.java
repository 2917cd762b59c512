/*
 * A background thread with its own Looper that receives work through getWorkHandler and posts
 * results to the UI handler passed in. Only OPERATION_SIZE is handled: it measures the File in the
 * message and sends the total back as a Long with the same what code.
 */
package com.seldarex.arcfilemanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

public class WorkerThread extends Thread {

	private Handler uiHandler;
	private Handler workHandler;
	
	public static final int OPERATION_COPY = 0x0000;
	public static final int OPERATION_MOVE = 0x0001;
	public static final int OPERATION_PASTE = 0x0002;
	public static final int OPERATION_DELETE = 0x0003;
	public static final int OPERATION_SIZE = 0x0004;
	
	public WorkerThread(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}
	
	/**
	 * Null until run has created the handler on this thread, so callers must wait until then.
	 */
	public Handler getWorkHandler() {
		return workHandler;
	}

	@Override
	public void run() {
		Looper.prepare();
		
		// Created after Looper.prepare, so this handler runs its messages on this worker thread.
		workHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == OPERATION_SIZE) {
					File f = (File) msg.obj;
					Long size = FileUtils.sizeOf(f);
					
					Message _msg = uiHandler.obtainMessage();
					_msg.what = OPERATION_SIZE;
					_msg.obj = size;
					uiHandler.sendMessage(_msg);
				}
			}
			
		};
		
		Looper.loop();
	}
}
