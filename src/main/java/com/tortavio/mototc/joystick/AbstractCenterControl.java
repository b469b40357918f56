/*
 * Base class for the centre control panel: three multi-face drive-plan buttons (record, stop and
 * play at faces 0 to 2), a logo, a home button and a progress bar, all tied to a MovementHandler.
 * A subclass constructor adds the buttons, calls finishConstructor to attach their listeners, and
 * then creates progressBar. Releasing a button performs the action of its current face. Holding
 * the button of a Ready plan for two seconds deletes that plan while the progress bar fills.
 * MovementHandler's drive-plan callbacks change the button faces, and the home button stops every
 * plan before notifying the listener.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTProgressBar;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MovementHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCenterControl extends GTView implements MovementHandler.DrivePlanListener {
	public static interface CenterControlListener {
		public void onHomeButtonPressed();
	}
	
	protected GTArrayButton recordButton1;
	protected GTArrayButton recordButton2;
	protected GTArrayButton recordButton3;
	/**
	 * Created by the subclass and shown only while a deletion hold is counting down.
	 */
	public GTProgressBar progressBar;
	
	protected MovementHandler mMovementHandler;
	
	private CenterControlListener listener = null;
	
	/**
	 * Used for both the handler delay and the progress fill after multiplying by 1000, so the two
	 * stay in step.
	 */
	private static final int kManeuverDeleteTime = 2; // in seconds
	
	private static final Handler deleteHandler = new Handler(Looper.getMainLooper()); // deletes on the UI thread, as the touches run
	private DrivePlanDeleter[] drivePlanDeleters = new DrivePlanDeleter[MovementHandler.kNumDrivePlans]; // one for each held plan button
	
	/**
	 * Face indices of each GTArrayButton. mShownIndex decides what a release does, and the
	 * DrivePlanListener callbacks set it.
	 */
	private static final int DRIVE_PLANS_BUTTON_RECORD_INDEX = 0;
	private static final int DRIVE_PLANS_BUTTON_STOP_INDEX = 1;
	private static final int DRIVE_PLANS_BUTTON_PLAY_INDEX = 2;
		
	public AbstractCenterControl(Context context, JSONObject desc, MovementHandler mh)
			throws JSONException {
		super(context, desc);
		
		mMovementHandler = mh;
	}
	
	/**
	 * Looks the buttons up by name, so the subclass must already have added recordbutton1 to
	 * recordbutton3. A press starts a delete countdown, and any release, inside or outside the
	 * button, cancels it. Only a release inside also performs the face's action.
	 */
	protected void finishConstructor(JSONObject desc) throws JSONException {
		//Must be called by the subclass .ctor once the drive plan buttons have been added
		
		recordButton1 = (GTArrayButton) findViewByName("recordbutton1");
		recordButton1.setListener(new GTArrayButton.ButtonListener() {
			public void OnPress() {
				startDrivePlanDeletion(0, recordButton1);
			}
			public void OnRelease() {
				// The face action runs first and the pending delete is cancelled after it. A tap
				// shorter than the hold time therefore deletes nothing.
				handleDrivePlanButtonPress(0, recordButton1);
				cancelDrivePlanDeletion(0);
			}
			public void OnReleaseOutside() {
				cancelDrivePlanDeletion(0);
			}
		});
		
		recordButton2 = (GTArrayButton) findViewByName("recordbutton2");
		recordButton2.setListener(new GTArrayButton.ButtonListener() {
			public void OnPress() {
				startDrivePlanDeletion(1, recordButton2);
			}
			public void OnRelease() {
				handleDrivePlanButtonPress(1, recordButton2);
				cancelDrivePlanDeletion(1);
			}
			public void OnReleaseOutside() {
				cancelDrivePlanDeletion(1);
			}
		});
		
		recordButton3 = (GTArrayButton) findViewByName("recordbutton3");
		recordButton3.setListener(new GTArrayButton.ButtonListener() {
			public void OnPress() {
				startDrivePlanDeletion(2, recordButton3);
			}
			public void OnRelease() {
				handleDrivePlanButtonPress(2, recordButton3);
				cancelDrivePlanDeletion(2);
			}
			public void OnReleaseOutside() {
				cancelDrivePlanDeletion(2);
			}
		});
		
		GTImageView monsterLogo = new GTImageView(mContext, desc.getJSONObject("logo"));
		addChild(monsterLogo);
		
		GTButton homeButton = new GTButton(mContext, desc.getJSONObject("home_button"));
		homeButton.setListener(new GTButton.ButtonListener() {
			public void OnRelease() {
				handleHomeButtonPress();
			}
		});
		addChild(homeButton);
	}
	
	private void handleDrivePlanButtonPress(int drivePlanIndex, GTArrayButton drivePlanButton) {
		// For example, a button showing face 2 starts playback of its plan. Any other face value
		// does nothing.
		switch (drivePlanButton.mShownIndex) {
		case DRIVE_PLANS_BUTTON_RECORD_INDEX:
			mMovementHandler.startRecordingDrivePlan(drivePlanIndex);
			break;

		case DRIVE_PLANS_BUTTON_STOP_INDEX:
			handleStopButtonPress(drivePlanIndex);
			break;

		case DRIVE_PLANS_BUTTON_PLAY_INDEX:
			mMovementHandler.playbackDrivePlan(drivePlanIndex);
			break;
		}		
	}

	private void handleStopButtonPress(int drivePlanIndex) {
		// Stop ends a recording that has started or is still waiting to begin, or ends a playback.
		// In any other state it does nothing, which lets handleHomeButtonPress call it for every
		// plan.
		if(mMovementHandler.stateOfDrivePlan(drivePlanIndex) == MovementHandler.DrivePlanState_Recording || 
				mMovementHandler.stateOfDrivePlan(drivePlanIndex) == MovementHandler.DrivePlanState_WaitingToRecord)
		{
			mMovementHandler.stopRecordingDrivePlan(drivePlanIndex);
		}
		else if(mMovementHandler.stateOfDrivePlan(drivePlanIndex) == MovementHandler.DrivePlanState_Playback)
		{
			mMovementHandler.stopPlaybackOfDrivePlan(drivePlanIndex);
		}
	}
	
	private void startDrivePlanDeletion(int drivePlanIndex, GTArrayButton button) {
		// Only a Ready plan can be deleted. For other plans the press starts no countdown, and the
		// later cancel finds a null slot and leaves the progress bar alone.
		if (mMovementHandler.stateOfDrivePlan(drivePlanIndex) == MovementHandler.DrivePlanState_Ready) {
			// The Runnable is kept in the slot so cancelDrivePlanDeletion can remove exactly this
			// post. With kManeuverDeleteTime 2, the delay is 2000 ms and the bar fills over 2000.0
			// ms.
			drivePlanDeleters[drivePlanIndex] = new DrivePlanDeleter(drivePlanIndex, button);
			deleteHandler.postDelayed(drivePlanDeleters[drivePlanIndex], kManeuverDeleteTime * 1000L);
			progressBar.resetProgress();
			progressBar.setHidden(false);
			progressBar.fillProgressInTime(kManeuverDeleteTime * 1000.0F);
		}
	}
	
	private void cancelDrivePlanDeletion(int drivePlanIndex) {
		if (drivePlanDeleters[drivePlanIndex] != null) {
			deleteHandler.removeCallbacks(drivePlanDeleters[drivePlanIndex]);
			drivePlanDeleters[drivePlanIndex] = null;
			progressBar.setHidden(true);
			progressBar.resetProgress();
		}
	}
	
	public void setCenterControlListener(CenterControlListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Runs on the main looper once the hold time has passed. It deletes the plan, cancels the
	 * press on the held button and hides the bar.
	 */
	private class DrivePlanDeleter implements Runnable {
		int drivePlanIndex;
		GTArrayButton button;
		
		public DrivePlanDeleter(int inIndex, GTArrayButton inButton) {
			drivePlanIndex = inIndex;
			button = inButton;
		}
		
		public void run() {
			mMovementHandler.deleteDrivePlan(drivePlanIndex);
			button.cancelPress();
			progressBar.setHidden(true);
		}
	}
	
	@Override
	public void onDrivePlanDeleted(int index) {
		// A deleted plan's button goes back to the record face.
		drivePlanButtonForIndex(index).setShownIndex(DRIVE_PLANS_BUTTON_RECORD_INDEX);
	}

	@Override
	public void onDrivePlanPlayingStarted(int index) {
		// Playing and waiting to record both show stop, while a finished recording or playback
		// shows play. The start of recording leaves the face unchanged.
		drivePlanButtonForIndex(index).setShownIndex(DRIVE_PLANS_BUTTON_STOP_INDEX);
	}

	@Override
	public void onDrivePlanPlayingCompleted(int index) {
		drivePlanButtonForIndex(index).setShownIndex(DRIVE_PLANS_BUTTON_PLAY_INDEX);
	}

	@Override
	public void onDrivePlanWaitingToRecord(int index) {
		drivePlanButtonForIndex(index).setShownIndex(DRIVE_PLANS_BUTTON_STOP_INDEX);
	}

	@Override
	public void onDrivePlanRecordingStarted(int index) {
	}

	@Override
	public void onDrivePlanRecordingCompleted(int index) {
		drivePlanButtonForIndex(index).setShownIndex(DRIVE_PLANS_BUTTON_PLAY_INDEX);
	}
	
	private GTArrayButton drivePlanButtonForIndex(int index) {
		// Maps a plan index to a button name, for example index 1 to recordbutton2.
		return (GTArrayButton) findViewByName("recordbutton" + (index + 1));
	}
	
	private void handleHomeButtonPress() {
		// Every plan's recording or playback is stopped before the listener is told. The listener
		// must have been set.
		for (int i = 0; i < MovementHandler.kNumDrivePlans; i++) {
			handleStopButtonPress(i);
		}
		listener.onHomeButtonPressed();
	}
	
	/**
	 * Lets other code run the same stop-all-and-notify path as the home button.
	 */
	public void simulateHomeButtonPress() {
		handleHomeButtonPress();
	}
	
	public void updateDrivePlanButtons() {
		// Only Ready plans switch their button to the play face. Other buttons keep whatever face
		// they have.
		if (mMovementHandler.stateOfDrivePlan(0) == MovementHandler.DrivePlanState_Ready)
		{
			recordButton1.setShownIndex(DRIVE_PLANS_BUTTON_PLAY_INDEX);
		}

		if (mMovementHandler.stateOfDrivePlan(1) == MovementHandler.DrivePlanState_Ready)
		{
			recordButton2.setShownIndex(DRIVE_PLANS_BUTTON_PLAY_INDEX);
		}

		if (mMovementHandler.stateOfDrivePlan(2) == MovementHandler.DrivePlanState_Ready)
		{
			recordButton3.setShownIndex(DRIVE_PLANS_BUTTON_PLAY_INDEX);
		}
	}
	
	@Override
	public void willComeOnScreen() {
		// Faces are refreshed from the plan states before the base class brings the view on
		// screen.
		updateDrivePlanButtons();
		super.willComeOnScreen();
	}
}
