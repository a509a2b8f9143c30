/*
 * Shows the about screen with the action bar visible. One button sends a mail to the address in
 * info_email with the app's name, the other starts a Facebook post through SystemContext, and each
 * tap logs an action to analytics before it acts.
 */
package Fragments;

import Classes.SystemContext;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garranor.BaseFragment;
import com.garranor.MainActivity;
import com.garranor.R;

/**
 * About screen: what the app is, a mail to its makers and a post about it on Facebook.
 */
public class InfoFragment extends BaseFragment {

    View mRoot;
    RelativeLayout main;

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_info, container, false);
        main = (RelativeLayout) mRoot.findViewById(R.id.info_parent);

        // A null action bar is skipped; otherwise it is shown on this screen.
        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.show();
        }

        mRoot.findViewById(R.id.info_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScreenActionToCategory("Send Email", "Info");
                SystemContext.getInstance().sendEmail(getActivity(), getString(R.string.info_email),
                        getString(R.string.app_name), "");
            }
        });

        mRoot.findViewById(R.id.info_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScreenActionToCategory("Post to FB", "Info");
                SystemContext.getInstance().createFacebookPost(getActivity());
            }
        });

        // Logs the screen view each time the view is created.
        sendScreenToAnalytic("Info");

        return mRoot;
    }

    /**
     * BaseFragment reaches this screen through these two overrides: the RelativeLayout info_parent
     * and the inflated root.
     */
    @Override
    public RelativeLayout getMainLayout() {
        return main;
    }

    @Override
    public View getMain() {
        return mRoot;
    }
}
