/*
 * Relays user throttle and heading changes to the device manager and keeps up to three drive
 * plans, each a timed list of throttle and heading values that can be recorded, saved, reloaded
 * and played back. A start-recording call marks a slot waiting, the first captured value makes it
 * recording, stopping makes it ready (or empty if nothing arrived), and playback runs it and
 * returns it to ready. Recording, its sampler and its time limit run through a shared Handler.
 * Playback steps run on a single shared scheduled worker thread and report to
 * MovementHandlerListener objects rather than the device manager. Each start first stops every
 * running operation, so one slot at most records or plays at a time.
 */
package com.tortavio.mototc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortavio.mototc.bluetooth.MotoDeviceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MovementHandler {
	
	private Context mContext;
	private static final int kNumRecordTypes = 2;
	private static final int RECORD_TYPE_THROTTLE = 0;
	private static final int RECORD_TYPE_HEADING = 1;
	private float currentThrottle = 0;
	private float currentHeading = 0;
	/**
	 * Wall-clock time of the last entry of either type; each new entry stores its delay from this
	 * value.
	 */
	private long lastEntryTime;
	private ArrayList<MovementHandlerListener> movementListeners;
	private static final long kMinRecordRate = 50; //20Hz based on logging every 50ms.
	/**
	 * Smallest gap, in ms, between two recorded entries of the same type; changes that come sooner
	 * are left out of the recording, though the current value is still updated.
	 */
	private static final long kMaxRecordRate = 25;
	public static final int kNumDrivePlans = 3;
	public static final long kMaxRecordLen = 20000; /* 20 seconds */
	private static final String DRIVEPLAN_FILE_PREFIX = "driveplan-";
	private ArrayList<DrivePlanEntry> activeDrivePlanRecording;
	/**
	 * Posted once per recording, kMaxRecordLen after its first entry, to end recordings that run
	 * too long.
	 */
	private DrivePlanTimeChecker drivePlanTimeChecker = new DrivePlanTimeChecker();
	private long drivePlansRecordStartTime;
	/**
	 * Static, so every instance shares one thread and playback steps run in order on it, off the
	 * caller's thread.
	 */
	private static final ScheduledExecutorService worker = 
			  Executors.newSingleThreadScheduledExecutor();
	/**
	 * Reposted kMinRecordRate after each entry, so a value held steady is still sampled while
	 * recording.
	 */
	private DrivePlanSamplerRunnable drivePlanSamplerRunnable = new DrivePlanSamplerRunnable();
	private ArrayList<DrivePlanListener> drivePlanListeners = new ArrayList<DrivePlanListener>();
	/**
	 * Per slot: one of the DrivePlanState values.
	 */
	private int [] drivePlanStates;
	/**
	 * Per slot: index of the next entry that playback will apply.
	 */
	private int [] playbackDataIndex;
	/**
	 * Per record type: time of that type's last entry, with 0 meaning none yet since the recording
	 * began.
	 */
	private long [] lastEntryTimes;
	private ArrayList<ArrayList<DrivePlanEntry>> drivePlanEntries;
	private MotoDeviceManager mDeviceManager;
    public static final int DrivePlanState_Empty = 0;
    public static final int DrivePlanState_WaitingToRecord = 1;
    public static final int DrivePlanState_Recording = 2;
    public static final int DrivePlanState_Ready = 3;
    public static final int DrivePlanState_Playback = 4;
    /**
     * Slot that the current or last recording targets.
     */
    private int drivePlansRecordingIndex;
    /**
     * Slot being played; the playback runnable reads it on every step.
     */
    private int drivePlansIndex;
    /**
     * The runnable of the current playback chain; volatile because the worker thread reads it
     * while the caller's thread replaces it.
     */
    private volatile Runnable drivePlanPlayback;
    private final static Handler drivePlanSamplerHandler = new Handler();

	/**
	 * The per-slot lists are filled before loadDrivePlans because readManeuverData replaces slots
	 * with set, which needs each index to exist.
	 */
	public MovementHandler(Context i_context) {
		mContext = i_context;
		movementListeners = new ArrayList<MovementHandlerListener>();
		drivePlanStates = new int[kNumDrivePlans];
		playbackDataIndex = new int[kNumDrivePlans];
		lastEntryTimes = new long[kNumRecordTypes];
		drivePlanEntries = new ArrayList<ArrayList<DrivePlanEntry>>();
		
		for (int i=0; i < kNumDrivePlans; i++) {
			drivePlanEntries.add(new ArrayList<DrivePlanEntry>());
		}
		clearLastEntryTimes();
		loadDrivePlans();
	}

	public void addMovementListener(MovementHandlerListener newListener) {
		movementListeners.add(newListener);
	}
	
	private void setThrottleForListeners(float newThrottleValue) {
		for (MovementHandlerListener listener : movementListeners) {
			listener.onThrottleChanged(newThrottleValue);
		}
	}
	
	private void setHeadingForListeners(float newHeadingValue) {
		for (MovementHandlerListener listener : movementListeners) {
			listener.onHeadingChanged(newHeadingValue);	
		}
	}
	
	private void setPlaybackStateForListeners(boolean isPlayingBack){
		for (MovementHandlerListener listener : movementListeners) {
			listener.playbackStateChanged(isPlayingBack);
		}
	}
	
	public void addDrivePlanListener(DrivePlanListener listener) {
		drivePlanListeners.add(listener);
	}
	
	/**
	 * Acts only when the value differs, so repeating a value neither reaches the device nor adds
	 * an entry. While any slot waits or records, the value is also passed to
	 * recordDrivePlanValueForType.
	 */
	public void onUserChangedThrottle(float newThrottleValue) {
		if((currentThrottle != newThrottleValue)){
			currentThrottle = newThrottleValue;
			if (mDeviceManager != null) {
				mDeviceManager.setThrottle(newThrottleValue);
			}
			if(isRecordingDrivePlan()){
				recordDrivePlanValueForType(newThrottleValue, RECORD_TYPE_THROTTLE);
			}
		}
	}
	
	public void onUserChangedHeading(float newHeadingValue) {
		if((currentHeading != newHeadingValue)){
			currentHeading = newHeadingValue;
			if (mDeviceManager != null) {
				mDeviceManager.setHeading(newHeadingValue);
			}
			if(isRecordingDrivePlan()){
				recordDrivePlanValueForType(newHeadingValue, RECORD_TYPE_HEADING);
			}
		}
	}
	
	/**
	 * Stops any recording or playback first, which returns every waiting slot to empty, then marks
	 * this slot waiting; it moves to recording only when the first value arrives. Starting on a
	 * ready slot and stopping before any input clears that slot's stored plan.
	 */
	public void startRecordingDrivePlan(int drivePlanIndex){
		stopRunningDrivePlanOperations();
		if (drivePlanStates[drivePlanIndex] != DrivePlanState_WaitingToRecord){
			drivePlansRecordingIndex = drivePlanIndex;
			drivePlanStates[drivePlanIndex] = DrivePlanState_WaitingToRecord;
			clearLastEntryTimes();
			activeDrivePlanRecording = new ArrayList<DrivePlanEntry>();
			for (DrivePlanListener listener : drivePlanListeners) {
				listener.onDrivePlanWaitingToRecord(drivePlanIndex);
			}
		}
	}
		
	/**
	 * Ends whatever recording is running, whichever slot it targets.
	 */
	public void stopRecordingDrivePlan(int drivePlanIndex){
		stopDrivePlanRecording();
	}

	/**
	 * Plays only a ready slot; any other state is left unchanged once the running operations are
	 * stopped.
	 */
	public void playbackDrivePlan(int drivePlanIndex){
		stopRunningDrivePlanOperations();
		beginDrivePlanPlaybackAtIndex(drivePlanIndex);
	}
	
	public void stopPlaybackOfDrivePlan(int drivePlanIndex){
		stopDrivePlanPlayback(drivePlanIndex);
	}
	
	public void deleteDrivePlan(int drivePlanIndex) {
		deleteDrivePlanAtIndex(drivePlanIndex);
	}
	
	public int stateOfDrivePlan(int drivePlanIndex){
		return drivePlanStates[drivePlanIndex];
	}
	
	private void stopRunningDrivePlanOperations(){
		stopDrivePlanRecording();
		for (int i=0; i < kNumDrivePlans; i++){
			stopDrivePlanPlayback(i);
		}
	}
	
	private void clearLastEntryTimes(){
		for (int i=0; i < kNumRecordTypes; i++) {
			lastEntryTimes[i] = 0;
		}
	}
	
	/**
	 * True from startRecordingDrivePlan until the recording stops, so a slot still waiting counts
	 * as recording.
	 */
	private boolean isRecordingDrivePlan(){
		boolean bIsRecording = false;
		
		if(activeDrivePlanRecording != null){
			bIsRecording = true;
		}
		return(bIsRecording);
	}
	
	/**
	 * Example: throttle changes at t=1000 (first entry, delay 0), heading at 1010 (no heading yet,
	 * delay 10), throttle at 1020 (20 ms after the last throttle, not over 25, dropped) and
	 * throttle at 1030 (20 ms after the heading entry, so delay 20).
	 */
	private void recordDrivePlanValueForType(float inValue, int type){
		long lastValueTime = lastEntryTimes[type];
		long currentTime = System.currentTimeMillis();
		long entryTime = 0;

		if ((lastValueTime == 0) || ((currentTime-lastValueTime) > kMaxRecordRate)) {
			if (activeDrivePlanRecording.size() == 0){ /* If this is first time we're called */
				drivePlanStates[drivePlansRecordingIndex] = DrivePlanState_Recording;
				for (DrivePlanListener listener : drivePlanListeners) {
					listener.onDrivePlanRecordingStarted(drivePlansRecordingIndex);
				}
				// Start time for DrivePlanTimeChecker, which compares it with the clock when it
				// fires.
				drivePlansRecordStartTime = currentTime;
				// stop on the main thread, where the recording and its listeners live
				drivePlanSamplerHandler.postDelayed(drivePlanTimeChecker, kMaxRecordLen);
			}
			if (activeDrivePlanRecording.size() != 0){ /* Delay since the previous entry */
				entryTime = currentTime-lastEntryTime;
			}
			DrivePlanEntry entry = new DrivePlanEntry(type, inValue, entryTime);
			activeDrivePlanRecording.add(entry);
			lastEntryTime = currentTime;
			lastEntryTimes[type] = currentTime;
			// Each accepted entry restarts the sampler's 50 ms wait, so it fires only after a
			// pause in entries; by then both types are at least 50 ms old, over kMaxRecordRate, so
			// both current values are recorded.
			drivePlanSamplerHandler.removeCallbacks(drivePlanSamplerRunnable);
			drivePlanSamplerHandler.postDelayed(drivePlanSamplerRunnable, kMinRecordRate);
		}
	}

	/**
	 * Cancels the time limit and sampler, ends the recording, then settles each slot: a slot still
	 * waiting got no input and is emptied, its file overwritten and a deletion reported; the
	 * recording slot receives the captured list, becomes ready and is saved.
	 */
	private void stopDrivePlanRecording(){
		drivePlanSamplerHandler.removeCallbacks(drivePlanTimeChecker);
		drivePlanSamplerHandler.removeCallbacks(drivePlanSamplerRunnable);
		// The list is held here since the field is cleared next, which makes isRecordingDrivePlan
		// false from this point on.
		ArrayList<DrivePlanEntry> activeRecording = activeDrivePlanRecording;
		activeDrivePlanRecording = null;
		for (int idx = 0; idx < kNumDrivePlans; idx++){
			if (drivePlanStates[idx] == DrivePlanState_WaitingToRecord){
				drivePlanStates[idx] = DrivePlanState_Empty;
				drivePlanEntries.set(idx,new ArrayList<DrivePlanEntry>()); /* A plan recorded over is gone */
				saveDrivePlanRecording(idx);
				for (DrivePlanListener listener : drivePlanListeners) {
					listener.onDrivePlanDeleted(idx);
				}
			}
			if (drivePlanStates[idx] == DrivePlanState_Recording){
				// Might encounter error setting arraylist, so attempt and fail gracefully
				try{
					drivePlanEntries.set(idx,activeRecording);
				}
				catch (IndexOutOfBoundsException e) {
					Log.e("movementhandler",e.toString());
				}
				drivePlanStates[idx] = DrivePlanState_Ready;
				saveDrivePlanRecording(idx);
				for (DrivePlanListener listener : drivePlanListeners) {
					listener.onDrivePlanRecordingCompleted(idx);
				}
			}
		}

	}
	
	/**
	 * Stops only if a recording is still active and the limit has passed since its first entry.
	 */
	private class DrivePlanTimeChecker implements Runnable {
		@Override
		public void run(){
			
			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime-drivePlansRecordStartTime;
			if(isRecordingDrivePlan()){
				if(elapsedTime >= kMaxRecordLen){
					stopDrivePlanRecording();
				}
			}
		}
	}
	
	private class DrivePlanSamplerRunnable implements Runnable {
		@Override
		public void run() { /* If recording for more than kMinRecordRate since last change, duplicate previous event */
			// Goes through the normal path, so the kMaxRecordRate rule and the delay bookkeeping
			// apply to samples too.
			recordDrivePlanValueForType(currentHeading, RECORD_TYPE_HEADING);
			recordDrivePlanValueForType(currentThrottle, RECORD_TYPE_THROTTLE);
			drivePlanSamplerHandler.removeCallbacks(drivePlanSamplerRunnable);
			drivePlanSamplerHandler.postDelayed(drivePlanSamplerRunnable, kMinRecordRate);
		}
	}
	
	/**
	 * One recorded value: type is a RECORD_TYPE constant and time is the delay in ms since the
	 * previous entry, 0 for the first.
	 */
	private class DrivePlanEntry {
		private static final int kEntryVersion = 1;
		public int type;
		public float value;
		public long time;
		
		public DrivePlanEntry(int inType, float inValue, long inTime) {
			type = inType;
			value = inValue;
			time = inTime;
		}

		/**
		 * Parses a line written by getStringRepresentation, such as "1,0,0.5,40" giving type 0,
		 * value 0.5 and delay 40; the leading version field is split off but not read.
		 */
		public DrivePlanEntry(String string)
		{
			String dataArray[] = string.split(",");
			type = Integer.parseInt(dataArray[1]);
			value = Float.parseFloat(dataArray[2]);
			time = Long.parseLong(dataArray[3]);
		}
		
		public String getStringRepresentation(){
			return kEntryVersion + "," +
						type + "," + 
						value + "," + 
						time + "\n";
		}
		
	}
	
	/**
	 * Writes the slot's entries to its private file, one line each, replacing any earlier content;
	 * an empty list leaves an empty file, which loads back as an empty slot. If the file cannot be
	 * opened nothing is written; a failed write is logged and the remaining entries are still
	 * attempted.
	 */
	private void saveDrivePlanRecording(int idx){
		FileOutputStream fos;
		try {
			fos = mContext.openFileOutput(DRIVEPLAN_FILE_PREFIX + idx, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		
		ArrayList<DrivePlanEntry> recording = drivePlanEntries.get(idx);
		int size = recording.size();
		for (int i=0; i < size; i++){
			DrivePlanEntry entry = recording.get(i);
			String string = entry.getStringRepresentation();
			try {
				fos.write(string.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only a playing slot is changed: it returns to ready, listeners get throttle and heading 0,
	 * then the completion and playback-off notices. Also reached from the worker thread when
	 * playback runs out of entries.
	 */
	private void stopDrivePlanPlayback(int drivePlanIndex){
		if (drivePlanStates[drivePlanIndex] == DrivePlanState_Playback){
			drivePlanStates[drivePlanIndex] = DrivePlanState_Ready;
			setThrottleForListeners(0);
			setHeadingForListeners(0);
			for (DrivePlanListener listener : drivePlanListeners) {
				listener.onDrivePlanPlayingCompleted(drivePlanIndex);
			}
			setPlaybackStateForListeners(false);
		}
	}
	
	/**
	 * Each step applies one entry to the listeners, advances the slot's index and schedules itself
	 * after the next entry's stored delay, so playback reproduces the recorded spacing; after the
	 * last entry the slot is stopped.
	 */
	private void beginDrivePlanPlaybackAtIndex(int drivePlanIndex){
		final Runnable continueDrivePlanPlaybackAtIndex = new Runnable() {
			@Override
			public void run() {
				// drivePlansIndex is read on each step, not captured, so the chain follows
				// whichever slot was started last; the identity check below keeps an old chain
				// from acting on it.
				ArrayList<DrivePlanEntry> entryArray = drivePlanEntries.get(drivePlansIndex);
				if ((drivePlanPlayback == this) && /* a playback stopped and started again leaves its old chain behind */
					(drivePlanStates[drivePlansIndex] == DrivePlanState_Playback) &&
					(playbackDataIndex[drivePlansIndex] < entryArray.size()))
				{
					DrivePlanEntry entry = entryArray.get(playbackDataIndex[drivePlansIndex]);
					
					switch(entry.type){
						case RECORD_TYPE_HEADING: {
							setHeadingForListeners(entry.value);
						} break;
						case RECORD_TYPE_THROTTLE: {
							setThrottleForListeners(entry.value);
						} break;
						default: {
							break;
						}
					}
					
					playbackDataIndex[drivePlansIndex]++;
					
					if(playbackDataIndex[drivePlansIndex] < entryArray.size()){
						entry = entryArray.get(playbackDataIndex[drivePlansIndex]);
						// The next entry's delay is the gap recorded between it and the entry just
						// applied.
						worker.schedule(this, entry.time, TimeUnit.MILLISECONDS);
					}
					else {
						stopDrivePlanPlayback(drivePlansIndex);
					}
				}
				
			}
		};

		// Slots that are empty, waiting, recording or already playing are not started.
		if (drivePlanStates[drivePlanIndex] == DrivePlanState_Ready){
			drivePlanStates[drivePlanIndex] = DrivePlanState_Playback;
			playbackDataIndex[drivePlanIndex] = 0;
			drivePlansIndex = drivePlanIndex;
			// Set before scheduling so the first step passes the identity check.
			drivePlanPlayback = continueDrivePlanPlaybackAtIndex;
			worker.schedule(continueDrivePlanPlaybackAtIndex, 0, TimeUnit.MILLISECONDS);
			setPlaybackStateForListeners(true);
			for (DrivePlanListener listener : drivePlanListeners) {
				listener.onDrivePlanPlayingStarted(drivePlanIndex);
			}
		}
	}
	
	/**
	 * A slot with no readable entries, including one whose file is missing, starts empty; any
	 * other starts ready.
	 */
	private void  loadDrivePlans() {
		int size = 0;
		for (int idx = 0; idx < kNumDrivePlans; idx++){
			size = readManeuverData(idx);
			int state = (size == 0) ? 	DrivePlanState_Empty : DrivePlanState_Ready;
			drivePlanStates[idx] = state;
		}
	}
	
	/**
	 * Reads one entry per line from the slot's file. An IOException, which includes the file not
	 * existing, is logged, and whatever was parsed before it is kept.
	 */
	private int readManeuverData(int inManeuverIndex) {
		ArrayList<DrivePlanEntry> entryArray = new ArrayList<DrivePlanEntry>();
		String line = null;
		FileInputStream fis = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {

		    fis = mContext.openFileInput(DRIVEPLAN_FILE_PREFIX + inManeuverIndex);
		    inputStreamReader = new InputStreamReader(fis);
		    bufferedReader = new BufferedReader(inputStreamReader);
		    
		    while ((line = bufferedReader.readLine()) != null) {
		        DrivePlanEntry entry = new DrivePlanEntry(line);
		    	entryArray.add(entry);
		    }
		    bufferedReader.close();
		    inputStreamReader.close();
		    fis.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		finally{
			// Runs even after an IOException, so the slot always gets a list, possibly empty.
			drivePlanEntries.set(inManeuverIndex, entryArray);
		}
		return(entryArray.size());
	}
	
	/**
	 * Empty slots are left alone; otherwise the slot is cleared, its file saved empty and
	 * listeners told.
	 */
	private void deleteDrivePlanAtIndex(int drivePlanIndex){
		if (drivePlanStates[drivePlanIndex] != DrivePlanState_Empty){
			drivePlanStates[drivePlanIndex] = DrivePlanState_Empty;
			drivePlanEntries.set(drivePlanIndex,new ArrayList<DrivePlanEntry>()); /* Clear the array */
			saveDrivePlanRecording(drivePlanIndex); /* Overwrite the file with an empty plan */
			for (DrivePlanListener listener : drivePlanListeners) {
				listener.onDrivePlanDeleted(drivePlanIndex);
			}
		}
	}
	
	public interface DrivePlanListener {
		void onDrivePlanRecordingStarted(int drivePlanIndex);
		void onDrivePlanRecordingCompleted(int drivePlanIndex);
		void onDrivePlanPlayingStarted(int drivePlanIndex);
		void onDrivePlanPlayingCompleted(int drivePlanIndex);
		void onDrivePlanWaitingToRecord(int drivePlanIndex);
		void onDrivePlanDeleted(int drivePlanIndex);
	}

	public interface MovementHandlerListener {
		void onHeadingChanged(float newHeading);
		void onThrottleChanged(float newThrottle);
		void playbackStateChanged(boolean isPlayingBack);
	}

	public void setCurrentDeviceManager(MotoDeviceManager currentDeviceManager) {
		mDeviceManager = currentDeviceManager;
	}
	
}
