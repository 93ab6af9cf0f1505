/*
 * Base class for the app's dialogs. onCreate sets a title-less style with the app's dialog theme,
 * and onCreateView inflates a shared layout that holds a title, a content area and a footer with
 * OK and Cancel buttons. It then calls the subclass's loadContentView to fill them in. The title
 * and button setters check for null and only act once onCreateView has looked up their views, so
 * subclasses call them from loadContentView. showDialog does not show the dialog at once; it
 * queues the showing as a visible action on the activity.
 */
package com.brinodex.chat.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinodex.chat.AbstractBaseActivity;
import com.brinodex.chat.IVisibleAction;
import com.brinodex.chat.R;

public abstract class CustomDialog extends DialogFragment {
	
	private Button mCancelButton;
	private LinearLayout mFooterView;
	private Button mOkButton;
	private TextView mTitleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_dialog, container, false);
		
		mFooterView = (LinearLayout)view.findViewById(R.id.footer);
		mTitleView = (TextView)view.findViewById(R.id.title);
		mOkButton = (Button)view.findViewById(R.id.btn_ok);
		mCancelButton = (Button)view.findViewById(R.id.btn_cancel);
		
		// Runs after the view lookups so that the setters called by subclasses have views to
		// change.
		loadContentView(inflater, view);
		return view;
	}
	
	protected abstract void loadContentView(LayoutInflater inflater,
			View view);
	
	public void setTitle(int resID) {
		if (mTitleView != null) {
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(resID);
		}
	}
	public void setTitle(String text) {
		if (mTitleView != null) {
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(text);
		}
	}

	public void setPositiveButton(int resID, View.OnClickListener listener) {
		// Setting either button makes the footer visible. A dialog that sets no button leaves the
		// footer as the layout defines it.
		showFooterView(); 
		if (mOkButton != null) {
			mOkButton.setVisibility(View.VISIBLE);
			mOkButton.setText(resID);
			mOkButton.setOnClickListener(listener);
		}
	}

	public void setNegativeButton(int resID, View.OnClickListener listener) {
		showFooterView(); 
		if (mCancelButton != null) {
			mCancelButton.setVisibility(View.VISIBLE);
			mCancelButton.setText(resID);
			mCancelButton.setOnClickListener(listener);
		}
	}
	
    /**
     * The dialog is shown only when the activity runs the queued action; the bInStart flag is
     * ignored. A null activity queues nothing.
     */
    public void showDialog(final AbstractBaseActivity activity, final String tag) {
		if (activity != null) {
			IVisibleAction showDlg = new IVisibleAction() {
				@Override
				public void run(boolean bInStart) {
					showDialogFragment(activity, tag);
				}
			};
			activity.addVisibleAction(showDlg);
		}
    }
    
    public void showDialogFragment(AbstractBaseActivity activity,
    		String tag) {
    	FragmentManager fm = activity.getFragmentManager();
    	assert fm != null;
        // Adds the fragment under the given tag. The assert is checked only when assertions are
        // enabled.
        this.show(fm, tag);   	
    }
    
    protected void enableOkButton(boolean bEnabled) {
    	if (mOkButton != null) {
    		mOkButton.setEnabled(bEnabled);
    	}
    }
    
	protected void loadContentText(LayoutInflater inflater, View view, String text) {
		ViewGroup contentView = (ViewGroup)view.findViewById(R.id.contentView);
		// Passing contentView as the root attaches the message layout to it, so the inflated
		// TextView can then be found inside contentView.
		inflater.inflate(R.layout.dialog_simple_message, contentView);
		TextView message = (TextView)contentView.findViewById(R.id.dialog_message);
		message.setText(text);
	}
	
	private void showFooterView() {
		if (mFooterView != null) {
			mFooterView.setVisibility(View.VISIBLE);
		}
	}
}
