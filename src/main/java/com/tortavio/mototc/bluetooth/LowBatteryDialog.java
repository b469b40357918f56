/*
 * Modal low-battery warning: a dimmed backdrop and a panel with three labels and an OK button.
 * Loading the view fades it in, and the backdrop's fade completion notifies the listener. OK fades
 * both layers out, moves the view below the screen and notifies dismissal.
 */
package com.tortavio.mototc.bluetooth;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONException;
import org.json.JSONObject;

public class LowBatteryDialog extends GTView {

    public static interface LowBatteryDialogListener {
        public void onDialogPresented();
        public void onDialogDismissed();
    }

    /**
     * Invoked without a null check on both fade completions, so it must be set before the view
     * loads.
     */
    private LowBatteryDialogListener listener;

    private GTImageView background;
    private GTImageView blackTransparentBackground;

    /**
     * Set when a fade-out starts and cleared in its completion, so a second OK press during the
     * fade is ignored.
     */
    private boolean isHidingView = false;

    public void setLowBatteryDialogListener(LowBatteryDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewLoaded() {
        super.onViewLoaded();
        showDialog();
    }

    public LowBatteryDialog(Context c, JSONObject viewConfiguration) throws JSONException {
        super(c, viewConfiguration);
        blackTransparentBackground = new GTImageView(mContext, viewConfiguration.getJSONObject("dialog_black_transparent_background"));
        addChild(blackTransparentBackground);

        background = new GTImageView(mContext, viewConfiguration.getJSONObject("dialog_background"));
        background.bPassesAlphaChangesToChildren = true;
        addChild(background);

        GTLabel lowBatteryLabel1 = new GTLabel(mContext,
                viewConfiguration.getJSONObject("low_battery_label_1"));
        background.addChild(lowBatteryLabel1);

        GTLabel lowBatteryLabel2 = new GTLabel(mContext, viewConfiguration.getJSONObject("low_battery_label_2"));
        background.addChild(lowBatteryLabel2);

        GTLabel lowBatteryLabel3 = new GTLabel(mContext, viewConfiguration.getJSONObject("low_battery_label_3"));
        background.addChild(lowBatteryLabel3);

        GTButton okButton = new GTButton(mContext, viewConfiguration.getJSONObject("ok_button")) {
            @Override
            protected void onRelease() {
                // Within this class the OK button is the only caller of hideDialog; no outside-tap
                // dismissal is defined here.
                hideDialog();
            }
        };
        background.addChild(okButton);
        setHandlesTouchEvents();
    }

    /**
     * Not guarded: each call resets both layers to alpha 0, restores the base position and
     * registers new fade-in transformers.
     */
    public void showDialog() {
        blackTransparentBackground.setAlpha(0);

        background.setAlpha(0);
        setPosition(mBaseX, mBaseY);
        GTAlphaTransformer fadeBackgroundTransformer = new GTAlphaTransformer(background, 255, 0, 0, 0.2f, 0);
        getEngine().registerTransformer(fadeBackgroundTransformer);

        // Only the backdrop's transformer reports completion, so presentation is signalled when
        // the dimming fade ends.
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
            // The panel's fade-out carries the completion work; the backdrop fades in parallel
            // without a callback.
            GTAlphaTransformer fadeBackgroundTransformer = new GTAlphaTransformer(background, 0, 0, 0, 0.2f, 0) {
                @Override
                public void transformDone() {
                    // A y of the device's vertical resolution places the view just below the
                    // visible area.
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
}
