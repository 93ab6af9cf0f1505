/*
 * Provides a fragment base that shows only the action-bar menu items a subclass asks for, and can
 * turn the home button into an up button. onCreate asks the subclass for its item set through
 * onCreateActions and enables the options menu; onCreateOptionsMenu then makes the matching items
 * visible. When an up listener is set, home presses go to it with the dual-pane flag; the up
 * display is turned on at resume and off at pause. Each up-display update also restyles the action
 * bar with a white background and, from Lollipop on, zero elevation.
 */
package com.brinodex.chat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brinodex.chat.util.Utils;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseChatFragmentWithRetry extends AbstractRetryFragment
{
    /**
     * Read from the activity when the fragment attaches and cached afterwards.
     */
    private boolean mDualPane;
    private OnUpPressedListener mOnUpPressedListener;
    /**
     * Filled by onCreateActions; as a set, each item is applied once.
     */
    private final HashSet<ActionItems> mActionItems = new HashSet<>();

    protected BaseChatFragmentWithRetry()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mDualPane = Utils.isDualPane(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Filled before the menu is created, so onCreateOptionsMenu sees the subclass's items.
        updateActionItems();

        // Setting the following allows the fragment to utilize onCreateOptionsMenu()
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Forces a menu rebuild so this fragment's items apply again after resume.
        getActivity().invalidateOptionsMenu();

        updateUpPressedDisplay(mOnUpPressedListener != null);
    }

    @Override
    public void onPause()
    {
        if (mOnUpPressedListener != null)
        {
            // Turns the up button off when leaving; onResume turns it back on.
            updateUpPressedDisplay(false);
        }

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        for (ActionItems actionItem : mActionItems)
        {
            // Zero means no menu id, and the lookup below is skipped.
            int resId = 0;

            switch (actionItem)
            {
                case ADD_CONTACT:
                    resId = R.id.action_add_contact;
                    break;
                case CALL:
                    resId = R.id.action_call;
                    break;
                case CHOOSE:
                    resId = R.id.action_choose;
                    break;
                case DELETE_CONTACTS:
                    resId = R.id.action_delete_contacts;
                    break;
                case DELETE_MESSAGES:
                    resId = R.id.action_delete_messages;
                    break;
                case EDIT:
                    resId = R.id.action_edit;
                    break;
                case EDIT_NAME:
                    resId = R.id.action_edit_name;
                    break;
                case EXIT:
                    resId = R.id.action_exit;
                    break;
                case SEARCH:
                    resId = R.id.action_search;
                    break;
                case SETTINGS:
                    resId = R.id.action_settings;
                    break;
                case REVEAL:
                    resId = R.id.action_reveal;
                    break;
            }

            if (resId != 0)
            {
                // Items missing from the menu are skipped. Items are only made visible here, never
                // hidden.
                final MenuItem menuItem = menu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setVisible(true);
                }
            }
        }
    }

    protected ActionBar getActionBar()
    {
        final Activity activity = getActivity();
        return (activity == null) ? null : activity.getActionBar();
    }

    protected BaseActivity getBaseActivity()
    {
        // Unchecked cast: the host activity must extend BaseActivity.
        return (BaseActivity)getActivity();
    }

    protected boolean isDualPane()
    {
        return mDualPane;
    }

    protected void setOnUpPressedListener(OnUpPressedListener listener)
    {
        mOnUpPressedListener = listener;
        // A null listener turns the up button off.
        updateUpPressedDisplay(mOnUpPressedListener != null);
    }

    protected void updateUpPressedDisplay(boolean bEnable)
    {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(bEnable);
            actionBar.setHomeButtonEnabled(bEnable);
            // Styling and shadow removal are reapplied on every enable or disable.
            onStyleActionBar(actionBar);
            removeActionBarShadow(actionBar);
        }
    }

    protected void setActionBarBackgroundColor(ActionBar actionBar, int backgroundColor)
    {
        if (actionBar != null)
        {
            final ColorDrawable bgDrawable = new ColorDrawable(backgroundColor);
            actionBar.setBackgroundDrawable(bgDrawable);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void onStyleActionBar(ActionBar actionBar)
    {
        // Default white background; subclasses override to restyle.
        setActionBarBackgroundColor(actionBar, getResources().getColor(R.color.BleepWhite));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bHandled = false;

        // Only the home item is intercepted, and only while a listener is set. Otherwise, or if
        // the listener returns false, the superclass decides.
        if (mOnUpPressedListener != null && item.getItemId() == android.R.id.home)
        {
            final BaseActivity activity = getBaseActivity();
            Utils.hideKeyboard(activity);
            // The keyboard is hidden before the listener runs.
            bHandled = mOnUpPressedListener.onUpPressed(activity.isDualPane());
        }

        return bHandled || super.onOptionsItemSelected(item);
    }

    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    protected void onCreateActions(Set<ActionItems> actionItems)
    {
    }

    protected void updateActionItems()
    {
        // Cleared first, so the subclass rebuilds the full set on each call.
        mActionItems.clear();
        onCreateActions(mActionItems);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void removeActionBarShadow(ActionBar actionBar)
    {
        // setElevation exists only from Lollipop, hence the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            actionBar.setElevation(0);
        }
    }

    /**
     * Returns true when it consumed the up press.
     */
    public interface OnUpPressedListener
    {
        boolean onUpPressed(boolean bDualPane);
    }

    public enum ActionItems
    {
        ADD_CONTACT,
        CALL,
        CHOOSE,
        DELETE_CONTACTS,
        DELETE_MESSAGES,
        EDIT,
        EDIT_NAME,
        EXIT,
        SEARCH,
        SETTINGS,
        REVEAL,
    }
}
