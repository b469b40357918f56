/*
 * Modal "connecting" overlay whose label cycles trailing dots every 500 ms. showDialog fades a
 * dimmed backdrop and a panel in, starts the dot timer and reports presentation when the backdrop
 * fade ends. hideDialog cancels running fades and the timer, fades out, parks the view below the
 * screen and reports dismissal. Both flags are cleared only when a hide finishes, so a full hide
 * must complete before another show takes effect.
 */
package com.tortavio.mototc.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectingDialog extends GTView {

    public interface ConnectingDialogListener {
        public void OnDialogPresented();
        public void OnDialogDismissed();
    }

    /**
     * Called without a null check when fades finish, so set it before the dialog is shown.
     */
    private ConnectingDialogListener listener;

    private GTImageView background;
    private GTImageView blackTransparentBackground;

    private boolean isHidingView = false;
    private boolean isShowingView = false;
    private GTLabel dialogLabel;


    private Runnable connectingRunnable;
    private Handler textHandler;

    public void setConnectingDialogListener(ConnectingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewLoaded() {
        super.onViewLoaded();

        // A hide requested before loading leaves isHidingView set and suppresses this automatic
        // show.
        if (!isHidingView && !isShowingView) { // hide dialog takes higher priority than show dialog
            showDialog();
        }
    }

    public ConnectingDialog(Context c, JSONObject viewConfiguration) throws JSONException {
        super(c, viewConfiguration);
        blackTransparentBackground = new GTImageView(mContext, viewConfiguration.getJSONObject("connecting_black_transparent_background"));
        addChild(blackTransparentBackground);

        background = new GTImageView(mContext, viewConfiguration.getJSONObject("dialog_background"));
        background.bPassesAlphaChangesToChildren = true;
        addChild(background);

        dialogLabel = new GTLabel(mContext, viewConfiguration.getJSONObject("connecting_label"));
        background.addChild(dialogLabel);

        // Each tick writes the original text plus accumulator % 4 dots, giving 0, 1, 2 and 3 dots
        // and then 0 again on the fifth tick. It reposts itself 500 ms later until hideDialog
        // removes it.
        connectingRunnable = new Runnable() {
            int accumulator = 0;
            // Read once here, so dots are always appended to the configured text and never to an
            // already dotted one.
            final String connectingText = dialogLabel.getText();
            @Override
            public void run() {
                String newText = connectingText;
                for (int i = 1; i <= (accumulator % 4); i++)
                    newText += ".";

                dialogLabel.setText(newText);

                textHandler.postDelayed(connectingRunnable, 500);

                accumulator++;

            }
        };

        // Assigned after the runnable is built; the runnable reads this field only when it runs. A
        // no-argument Handler posts to the constructing thread's looper.
        textHandler = new Handler();
    }

    public void showDialog() {
        if (!isShowingView) {
            isShowingView = true;

            textHandler.postDelayed(connectingRunnable, 500);

            blackTransparentBackground.setAlpha(0);

            background.setAlpha(0);
            setPosition(mBaseX, mBaseY);
            GTAlphaTransformer fadeBackgroundTransformer = new GTAlphaTransformer(background, 255, 0, 0, 0.2f, 0);
            getEngine().registerTransformer(fadeBackgroundTransformer);

            GTAlphaTransformer fadeBlackTransparentBackgroundTransformer = new GTAlphaTransformer(blackTransparentBackground, 128, 0, 0, 0.2f, 0) {
                @Override
                public void transformDone() {
                    listener.OnDialogPresented();
                }
            };
            getEngine().registerTransformer(fadeBlackTransparentBackgroundTransformer);
        }
    }

    public void hideDialog() {
        if (!isHidingView) {
            isHidingView = true;

            // Stops any fade-in still running on these layers before the fade-out is registered.
            getEngine().removeAnimationsForView(background);
            getEngine().removeAnimationsForView(blackTransparentBackground);

            textHandler.removeCallbacks(connectingRunnable);

            GTAlphaTransformer fadeBackgroundTransformer = new GTAlphaTransformer(background, 0, 0, 0, 0.2f, 0) {
                @Override
                public void transformDone() {
                    // A y of the device's vertical resolution places the view just below the
                    // visible area.
                    setPosition(mBaseX, getBaseActivity().getDeviceManager().yRes);
                    didGoOffScreen();
                    isHidingView = false;
                    isShowingView = false;
                    listener.OnDialogDismissed();
                }
            };
            getEngine().registerTransformer(fadeBackgroundTransformer);

            GTAlphaTransformer fadeBlackTransparentBackgroundTransformer = new GTAlphaTransformer(blackTransparentBackground, 0, 0, 0, 0.2f, 0);
            getEngine().registerTransformer(fadeBlackTransparentBackgroundTransformer);
        }
    }
}
