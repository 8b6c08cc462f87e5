/*
 * Detects when a packet stream goes quiet: callers record each packet's arrival, and a runnable
 * that reposts itself on a Handler fires the callback once arrivals stop.
 */
package com.renreria.smartpad.utils;

import android.os.Handler;

public class FileTransferWatcher {
	private Runnable watcher;
	private Handler handler;
	/**
	 * Minus one means no packet yet, so polling continues with no time limit until the first
	 * packet arrives.
	 */
	private long lastPacketTime = -1; 
	private Callback callback;
	
	public interface Callback{
		public void onTransferStopped();
	}
	
	public FileTransferWatcher(final Callback callback){
		handler = new Handler();
		this.callback = callback;
		
		// Polls every 20 ms; reports the transfer as stopped once no packet has arrived for over 200 ms
		watcher = new Runnable() {

			@Override
			public void run() {
				long deltaTime = System.currentTimeMillis() - lastPacketTime;
				
				if(lastPacketTime != -1 && deltaTime > 200){
					// Nothing is reposted here, so polling ends and start() must be called again
					// to resume watching.
					callback.onTransferStopped();
				}else{
					handler.postDelayed(watcher, 20);
				}
			}
		};
	}

	public void start(){
		if(handler!=null && watcher != null){
			lastPacketTime = -1;
			// Dropping any pending post first keeps a restart from running two polling chains at
			// once.
			handler.removeCallbacks(watcher);
			watcher.run();
		}
	}

	public void onPacketTransfered(){
		lastPacketTime = System.currentTimeMillis();
	}
	
	public void stop(){
		if(handler!=null && watcher != null){
			handler.removeCallbacks(watcher);
		}
	}
}
