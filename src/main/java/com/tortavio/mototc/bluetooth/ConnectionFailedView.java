/*
 * Modal shown after a failed connection: a dimmed backdrop and a panel with three labels, a
 * support button and a try-again button. Loading the view fades it in, and the backdrop's fade
 * completion reports presentation to the listener. Tapping outside the panel, or pressing either
 * button, calls hideDialog, which fades both layers out, moves the view off screen and reports
 * dismissal. The support button also opens an email chooser, prefilled with a subject that
 * describes the app, its version and the device.
 */
package com.tortavio.mototc.bluetooth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionFailedView extends GTView {

    public interface ConnectionFailedViewListener {
        public void onDialogPresented();
        public void onDialogDismissed();
        public void onTryAgainButtonPressed();
    }

    /**
     * Must be set before the view loads; every callback is invoked without a null check.
     */
    private ConnectionFailedViewListener listener;

    private GTImageView background;
    private GTImageView blackTransparentBackground;

    /**
     * Guards hideDialog so that repeated taps during the fade-out register only one set of fade
     * transformers and send one dismissal callback.
     */
    private boolean isHidingView = false;

    public void setConnectionFailedViewListener(ConnectionFailedViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(GTTouchEvent event) {
        // Only a finger lift outside the panel's bounds dismisses; taps inside fall through to
        // super, so the buttons still get them.
        if (event.getAction() == MotionEvent.ACTION_UP && !background.contains(event.getX(), event.getY())) {
            hideDialog();
            return true;
        }
        return super.onTouch(event);
    }

    @Override
    public void onViewLoaded() {
        super.onViewLoaded();
        showDialog();
    }

    /**
     * Held as an array because the email intent's recipient extra takes a String array.
     */
    private final String[] SUPPORT_EMAIL_ADDRESS = {"support@mail.example"};

    public ConnectionFailedView(Context c, JSONObject viewConfiguration) throws JSONException {
        super(c, viewConfiguration);
        blackTransparentBackground = new GTImageView(mContext, viewConfiguration.getJSONObject("dialog_black_transparent_background"));
        addChild(blackTransparentBackground);

        background = new GTImageView(mContext, viewConfiguration.getJSONObject("dialog_background"));
        background.bPassesAlphaChangesToChildren = true;
        addChild(background);

        GTLabel dialogLabel1 = new GTLabel(mContext,
                viewConfiguration.getJSONObject("connection_failed_label_1"));
        background.addChild(dialogLabel1);

        GTLabel dialogLabel2 = new GTLabel(mContext,
                viewConfiguration.getJSONObject("connection_failed_label_2"));
        background.addChild(dialogLabel2);

        GTLabel dialogLabel3 = new GTLabel(mContext,
                viewConfiguration.getJSONObject("connection_failed_label_3"));
        background.addChild(dialogLabel3);

        GTButton supportButton = new GTButton(mContext, viewConfiguration.getJSONObject("support_button")) {
            @Override
            protected void onRelease() {
                // Hides before launching the chooser, so the dialog fades out whether or not an
                // email app is found.
                hideDialog();

                Intent supportIntent = new Intent(Intent.ACTION_SEND);
                supportIntent.putExtra(Intent.EXTRA_EMAIL,
                        SUPPORT_EMAIL_ADDRESS);
                supportIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getSupportEmailSubject());
                // This MIME type makes the chooser offer apps that handle email messages.
                supportIntent.setType("message/rfc822");
                try {
                    getBaseActivity().startActivity(Intent.createChooser(supportIntent, "Send mail..."));
                    // The analytics event is logged only if the chooser launched; a missing
                    // handler jumps straight to the toast.
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("subject", getSupportEmailSubject());
                    FlurryAgent.logEvent("SUPPORT_EMAIL_COMPOSED", flurryParams);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getBaseActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        background.addChild(supportButton);

        GTButton tryAgainButton = new GTButton(mContext, viewConfiguration.getJSONObject("try_again_button")) {
            @Override
            protected void onRelease() {
                hideDialog();
                // The listener is told at once rather than when the fade-out ends, so a retry can
                // begin while the dialog is still fading.
                listener.onTryAgainButtonPressed();
            }
        };
        background.addChild(tryAgainButton);

        // Turns on touch handling for this view, which the outside-tap dismissal in onTouch relies
        // on.
        setHandlesTouchEvents();
    }

    /**
     * Unlike hideDialog this has no guard: each call resets both layers to alpha 0, returns the
     * view to its base position and registers fresh fade-in transformers.
     */
    public void showDialog() {
        blackTransparentBackground.setAlpha(0);

        background.setAlpha(0);
        setPosition(mBaseX, mBaseY);
        GTAlphaTransformer fadeBackgroundTransformer = new GTAlphaTransformer(background, 255, 0, 0, 0.2f, 0);
        getEngine().registerTransformer(fadeBackgroundTransformer);

        GTAlphaTransformer fadeBlackTransparentBackgroundTransformer = new GTAlphaTransformer(blackTransparentBackground, 128, 0, 0, 0.2f, 0) {
            @Override
            public void transformDone() {
                listener.onDialogPresented();
            }
        };
        getEngine().registerTransformer(fadeBlackTransparentBackgroundTransformer);
    }

    public void hideDialog() {
        if (!isHidingView) {
            isHidingView = true;
            GTAlphaTransformer fadeBackgroundTransformer = new GTAlphaTransformer(background, 0, 0, 0, 0.2f, 0) {
                @Override
                public void transformDone() {
                    // Parks the view at a y of the device's vertical resolution, below the visible
                    // area, until the next show.
                    setPosition(mBaseX, getBaseActivity().getDeviceManager().yRes);
                    didGoOffScreen();
                    isHidingView = false;
                    listener.onDialogDismissed();
                }
            };
            getEngine().registerTransformer(fadeBackgroundTransformer);

            GTAlphaTransformer fadeBlackTransparentBackgroundTransformer = new GTAlphaTransformer(blackTransparentBackground, 0, 0, 0, 0.2f, 0);
            getEngine().registerTransformer(fadeBlackTransparentBackgroundTransformer);
        }
    }

    /**
     * Builds, for example, "Foo app v1.2 for Android 9 (Maker Model prod)" from the package's
     * label, the activity's version name and the Build fields. If the package lookup fails, the
     * name part is "unknown".
     */
    private String getSupportEmailSubject() {
		ApplicationInfo info = null;
        try {
			info = getBaseActivity().getPackageManager().getApplicationInfo(getBaseActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String applicationName = info != null ? getBaseActivity().getPackageManager().getApplicationLabel(info).toString() : "unknown";

		String applicationVersion = getBaseActivity().getVersionName();
		String androidVersion = Build.VERSION.RELEASE;
		String androidDevice = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;

		return applicationName + " app v" + applicationVersion + " for Android " + androidVersion + " (" + androidDevice + ")";
	}
}
