/*
 * Shows the terminal that the shared SystemContext holds as the edited terminal, hides the action
 * bar and records itself as the active fragment. Its image, info and comment parts are item
 * fragments found through getFManager, which uses the plain fragment manager below Lollipop and
 * the child manager from Lollipop on. The comment part is hidden when the terminal has no info.
 * Leaving the view removes the resumed parts, and onLogin asks the image and comment parts to
 * refresh their controls.
 */
package Fragments;

import Classes.SystemContext;

import Model.Terminal;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.garranor.BaseFragment;
import com.garranor.MainActivity;
import com.garranor.R;

public class TerminalFragment extends com.garranor.BaseFragment {
    View mRoot;

    public TerminalFragment() {
        // Required empty public constructor
    }

    ScrollView scrollView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_terminal, container, false);

        SystemContext.getInstance().setActiveFragment(4);

        ActionBar bar = ((MainActivity)getActivity()).getSupportActionBar();
        if (bar!=null) {
            bar.hide();
        }

        Terminal terminal = SystemContext.getInstance().getEditedTerminal();

        // nothing to show without a terminal
        if (terminal==null)
            return mRoot;

        // A terminal opened after a failed or skipped info download has null info, so its comment
        // part is hidden.
        if (terminal.info == null) {
            Fragment fragment = getFManager().findFragmentById(R.id.item_fragment_comment);
            if (fragment != null)
                getFManager().beginTransaction().hide(fragment).commit();
        }

        scrollView = (ScrollView)mRoot.findViewById(R.id.item_info_scrollview);

        sendScreenToAnalytic("Terminal " + terminal.id);

        return mRoot;
    }

    /**
     * Posting defers the scroll until pending layout has run, when the content height is known.
     */
    public void scrollToBottom() {
        if (scrollView!=null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FragmentManager fm = getFManager();

        Fragment fragment = fm.findFragmentById(R.id.item_fragment_image);
        // Only resumed parts are removed, each in its own committed transaction.
        if (fragment!=null && fragment.isResumed() && getFragmentManager()!=null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }

        fragment = fm.findFragmentById(R.id.item_fragment_info);
        if (fragment!=null && fragment.isResumed() && getFragmentManager()!=null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }

        fragment = fm.findFragmentById(R.id.item_fragment_comment);
        if (fragment!=null && fragment.isResumed() && getFragmentManager()!=null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }

    }

    private FragmentManager getFManager() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            return getFragmentManager();

        return getChildFragmentManager();
    }

    @Override
    public void onLogin() {

        FragmentManager fm = getFManager();

        ImageItemFragment imageItemFragment = (ImageItemFragment)fm.findFragmentById(R.id.item_fragment_image);
        if (imageItemFragment!=null) {
            imageItemFragment.updateControls();
        }

        CommentItemFragment commentItemFragment = (CommentItemFragment)fm.findFragmentById(R.id.item_fragment_comment);
        if (commentItemFragment!=null) {
            // The comment part gets true on login, and the image part is only asked to refresh.
            commentItemFragment.updateControls(true);
        }

    }

}
