/*
 * A dialog showing one ad's title, message and yes/no buttons, from a fixed layout. Button clicks,
 * cancelling and showing are reported to the AdsDlgListener set by setListener. Given a container,
 * the window is placed at the passed offset and size. The constructor records the context,
 * container and awaited URL, which isDialogFromObject later matches so a caller can find the
 * dialog again. The dialog's own click handlers do not dismiss it; closing is left to the
 * listener.
 */
package com.lantavel.common.remotemodule.core.zero.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lantavel.common.remotemodule.core.R;

/**
 * 名企广告对话框
 */
public class AdsDialog extends Dialog {
    private static final int BUTTON_YES = 0;
    private static final int BUTTON_NO = 1;
    private static final int BUTTON_CANCEL = 2;

    public interface AdsDlgListener {
        /**
         * @param which 0: yes, 1: no, 2: cancelled (back key or a touch outside)
         */
        public void onAdsDlgBtnClick(AdsDialog dlg, int which);
        public void onAdsDlgShow(AdsDialog dlg);
    }

    /**
     * The host's hook on the dialog's text and style.
     */
    public interface AdsDlgCustomListener {
        /**
         * Called once the dialog's text is set, just before it shows.
         */
        public void onSetupAdsDialog(AdsDialog dlg);
    }

    private final Context mCreateCtx;
    private final View mContainer;
    private final AdsDlgCustomListener mCustomListener;
    private final String mAdsType;
    /**
     * Not final: cancelAdsUrl clears it, after which isDialogFromObject no longer matches by URL.
     */
    private String mAdsUrl;
    /**
     * Null until setListener, so events before then are dropped.
     */
    private AdsDlgListener mListener = null;

    private final TextView mTitleView;
    private final TextView mMessageView;
    private final Button mYesBtn;
    private final Button mNoBtn;

    public AdsDialog(Context context, View container, int x, int y, int localWidth, int localHeight,
                     AdsDlgCustomListener customListener, String adsUrl, String type) {
        super(context);
        mCreateCtx = context;
        mContainer = container;
        mCustomListener = customListener;
        mAdsUrl = adsUrl;
        mAdsType = type;

        // Must come before setContentView; the title is shown in the layout's own TextView
        // instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zero_ads_dialog);
        mTitleView = findViewById(R.id.zero_ads_title);
        mMessageView = findViewById(R.id.zero_ads_message);
        mYesBtn = findViewById(R.id.zero_ads_yes);
        mNoBtn = findViewById(R.id.zero_ads_no);

        mYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClick(BUTTON_YES);
            }
        });
        mNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClick(BUTTON_NO);
            }
        });
        // A touch outside the window cancels the dialog and, like the back key, reaches the
        // listener as BUTTON_CANCEL.
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyClick(BUTTON_CANCEL);
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (null != mListener)
                    mListener.onAdsDlgShow(AdsDialog.this);
            }
        });

        // Over a container, the window sits at x, y with the size given.
        if (null != container) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // TOP|LEFT makes lp.x and lp.y offsets from the top-left corner instead of from the
            // centre.
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = x;
            lp.y = y;
            lp.width = localWidth;
            lp.height = localHeight;
            window.setAttributes(lp);
        }
    }

    private void notifyClick(int which) {
        if (null != mListener)
            mListener.onAdsDlgBtnClick(this, which);
    }

    @Override
    public void show() {
        // The hook runs before super.show, so text it sets or reads matches what is then
        // displayed.
        if (null != mCustomListener)
            mCustomListener.onSetupAdsDialog(this);
        super.show();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden so the title lands in the layout's view rather than the window title, which
        // FEATURE_NO_TITLE hides.
        mTitleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
    }

    public void setYesButton(CharSequence text, Object tag) {
        mYesBtn.setText(text);
        // The tag is kept on the button so the listener can read it back through getYesButtonTag
        // after a click.
        mYesBtn.setTag(tag);
    }

    public void setNoButton(CharSequence text, Object tag) {
        mNoBtn.setText(text);
        mNoBtn.setTag(tag);
    }

    public Object getYesButtonTag() {
        return mYesBtn.getTag();
    }

    public void setListener(AdsDlgListener listener) {
        mListener = listener;
    }

    public String getAdsType() {
        return mAdsType;
    }

    /**
     * The URL this dialog waits on, cleared; null when none.
     */
    public String cancelAdsUrl() {
        String url = mAdsUrl;
        mAdsUrl = null;
        return url;
    }

    /**
     * True for the context it was built with (Dialog.getContext() wraps it), its container, or
     * the URL it waits on.
     */
    public boolean isDialogFromObject(Object o) {
        // equals against a null mAdsUrl is false, so after cancelAdsUrl only the context or
        // container match.
        return null != o && (o == mCreateCtx || o == mContainer || o.equals(mAdsUrl));
    }
}
