/*
 * Runs FFmpeg command arrays through a native library on background AsyncTasks, choosing trim or
 * crop from the start intent's "index" extra. onStartCommand copies the intent's extras into
 * fields that both task classes read. A trim task then runs naRun, and serviceComplete broadcasts
 * ACTION_CONVERSION_COMPLETE with the next index and the greet before calling stopSelf. The crop
 * task only runs naRun and sends no broadcast. onDestroy ends the whole process.
 */
package com.jalrotra.vello;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.L;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FFMpegService extends Service {
	
	private String[] commandsTrim;
	private String[] commandsCrop;	
	private int index;
	private int startId;

	public final static String ACTION_CONVERSION_COMPLETE = "com.jalrotra.vello.ACTION_CONVERSION_COMPLETE";
	public final static String ACTION_FFMPEG = "com.jalrotra.vello.ACTION_FFMPEG";
	private Greet mGreet;
	
	private FFMpegTask mTask = null;
	private AtomicInteger numberOfClipsCompleted = new AtomicInteger(0);

	static {
		// Runs once when the class is initialized, so the native library is loaded before any
		// naRun call; if the library cannot be found, loading the class throws.
		System.loadLibrary("videokit");
	}

	/**
	 * Implemented in the videokit native library and blocks the calling thread until it returns,
	 * which is why both callers run it inside doInBackground.
	 */
	public native void naRun(String[] cmds);
	
	private class FFMpegAsyncTask extends AsyncTask<Void, Void, Void> {

		String[] commandsTrim;
		String[] commandsCrop;		
		// Taken from this start, so a later start cannot change what this trim broadcasts.
		int index = FFMpegService.this.index;
		Greet greet = mGreet;
		int startId = FFMpegService.this.startId;

		FFMpegAsyncTask (String[] trimCommands, String[] cropCommands) {
			commandsTrim = trimCommands;
			commandsCrop = cropCommands;
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			StringBuffer sb = new StringBuffer("SB: ");
			for (int i=0; i<commandsTrim.length; i++) {
			  sb.append(commandsTrim[i]);
			}
			
			L.d("* ** * * * ** * ** * ** ******************** About to run " + commandsTrim.length + sb.toString());

			naRun(commandsTrim);
			  
			// Runs on the AsyncTask worker thread, after naRun has returned, using the values this
			// task captured at construction.
			serviceComplete(index, greet, startId);
			  
			return null;
		}

	}

	private void serviceComplete(int index, Greet greet, int startId) {

		L.d("Service Complete.");
		Intent i = new Intent();
		i.setAction(ACTION_CONVERSION_COMPLETE);
		// The broadcast carries the following index, so a trim started with index 2 announces 3.
		i.putExtra("index", index + 1);
		i.putExtra("greet", greet);
		sendBroadcast(i);

		// Stops only if no later start has come since, so a trim still running is not killed.
		this.stopSelf(startId);
	}

	public void onCreate(){  
		super.onCreate();
		L.d("-------------------------- CREATING SERVICE -------------------" + android.os.Process.myPid());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startid) {

		// A missing extra gives -1, which falls into the last branch below and only logs.
		index = intent.getIntExtra("index", -1);
		this.startId = startid;
		mGreet = intent.getParcelableExtra("greet");
		commandsCrop = intent.getStringArrayExtra("commandsCrop");

			if (index > 0) {
				ArrayList<String> commandsList = intent.getStringArrayListExtra("commandsTrim");

				//Copy the array into a String[]
				commandsTrim = new String[commandsList.size()]; 
				// The array is already the list's size, so toArray fills it in place and returns
				// it.
				commandsTrim = commandsList.toArray(commandsTrim);

				new FFMpegAsyncTask (commandsTrim, commandsCrop).execute();
				
			} else if (index == 0) {
				
				//Create a task to crop a video
				L.d("Creating new crop task.");
				// The crop task has no copy of its own and passes naRun the commandsCrop field as
				// it stands when doInBackground runs.
				new crop().execute();
			} else {
				L.d("Invalid index");
			}
		
		// If the system kills the service, it is not restarted with a null intent.
		return START_NOT_STICKY;
	}
	
	@Override 
	public void onDestroy() {
		L.d("________________________________ SERVICE DESTROYED _______ ");
		
		super.onDestroy();
		// Kills the app's own process after normal teardown, taking the loaded native library and
		// any running task with it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private class crop extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			L.d("About to call naRun");
			// Unlike a trim, this path neither broadcasts nor calls stopSelf.
			naRun(commandsCrop);
			L.d("Test Crop complete");
			return null;
		}
		
	}
}
