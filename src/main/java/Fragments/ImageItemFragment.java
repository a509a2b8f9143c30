/*
 * Shows the images of the terminal that SystemContext holds as edited, paged with the arrow
 * buttons, and lets the user like or dislike that terminal. A tap first goes through
 * getLikeStatus, which checks the network and the Facebook login, stores the current profile and
 * reads the stored state. It then sends one of the ServerApi calls, whose path url builds from
 * that profile, through send. When the server answers with error code 0, send shifts the counts,
 * writes the new state through DBHelper, redraws with updateControls and may tap the other button
 * to finish a switch. url reads the profile that getLikeStatus stored, so it must run after it.
 */
package Fragments;

import Classes.DBHelper;
import Classes.SystemContext;
import Classes.TerminalPages;

import Model.LikeResponce;
import Model.LikeStatus;
import Model.Terminal;

import Network.ServerApi;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Profile;
import com.garranor.MainActivity;
import com.garranor.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The terminal's images, paged with the arrow buttons, and the user's like or dislike of the
 * terminal. Like state: 0 = none, 1 = liked, 2 = disliked, as for comments.
 */
public class ImageItemFragment extends Fragment {

    View mRoot;
    ViewPager pager;
    ImageButton likeButton, dislikeButton;
    TextView likeText, dislikeText;
    Terminal terminal;
    DBHelper db;
    /**
     * Set by getLikeStatus on each tap and read by url when the request path is built; null until
     * the first tap.
     */
    Profile profile;
    Animation animText;

    public ImageItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        mRoot = inflater.inflate(R.layout.fragment_image_item, parent, false);

        // Without an edited terminal the bare layout is returned: no listeners are set and db, the
        // buttons and the labels stay null, which is why updateControls checks terminal first.
        terminal = SystemContext.getInstance().getEditedTerminal();
        if (terminal == null) {
            return mRoot;
        }

        db = new DBHelper(getActivity());
        // One animation, replayed on whichever label a request has changed.
        animText = AnimationUtils.loadAnimation(getActivity(), R.anim.text_anim);

        ImageButton left = (ImageButton) mRoot.findViewById(R.id.imageItemLeftBtn);
        ImageButton right = (ImageButton) mRoot.findViewById(R.id.imageItemRightBtn);
        pager = (ViewPager) mRoot.findViewById(R.id.imageItemPager);
        // The adapter is also handed both arrow buttons.
        pager.setAdapter(new TerminalPages(getActivity(), terminal, left, right));

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one page back; ViewPager keeps the index within its pages, so on the first
                // page the pager stays where it is.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        likeText = (TextView) mRoot.findViewById(R.id.imageItemLikeLbl);
        dislikeText = (TextView) mRoot.findViewById(R.id.imageItemDislikeLbl);
        likeButton = (ImageButton) mRoot.findViewById(R.id.imageItemLikeBtn);
        dislikeButton = (ImageButton) mRoot.findViewById(R.id.imageItemDislikeBtn);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeStatus likeStatus = getLikeStatus();
                if (likeStatus == null) {
                    return;
                }

                // From no state this sends like (+1 like, state 1); from liked it sends unlike (-1
                // like, state 0); from disliked it sends undislike and then taps this button
                // again. Example, 4 likes and 2 dislikes, disliked: undislike gives 4/1 and state
                // 0, then the repeated tap reads state 0 and sends like, giving 5/1 and state 1.
                if (likeStatus.status == 0) {
                    send(getServerApi().like(url("like")), 1, 0, 1, null);
                } else if (likeStatus.status == 1) {
                    send(getServerApi().unlike(url("unlike")), -1, 0, 0, null);
                } else {
                    send(getServerApi().undislike(url("undislike")), 0, -1, 0, likeButton);
                }
            }
        });

        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeStatus likeStatus = getLikeStatus();
                if (likeStatus == null) {
                    return;
                }

                // Mirrors the like button: dislike from no state, undislike from disliked, and
                // from liked an unlike followed by a second tap here, so 5/1 liked becomes 4/1 and
                // then 4/2 disliked.
                if (likeStatus.status == 0) {
                    send(getServerApi().dislike(url("dislike")), 0, 1, 2, null);
                } else if (likeStatus.status == 2) {
                    send(getServerApi().undislike(url("undislike")), 0, -1, 0, null);
                } else {
                    send(getServerApi().unlike(url("unlike")), -1, 0, 0, dislikeButton);
                }
            }
        });

        // Draws the counts and the stored state before any tap.
        updateControls();

        return mRoot;
    }

    private ServerApi getServerApi() {
        // Every request goes through the ServerApi of the hosting MainActivity.
        return ((MainActivity) getActivity()).getServerApiNotLoc();
    }

    private String url(String action) {
        // Builds a path relative to the API's base and carrying the stored profile's id: terminal
        // 1, action "like" and profile 1001 give "atm/1/like?authprovider=facebook&authorid=1001".
        return "atm/" + Integer.toString(terminal.id) + "/" + action + "?authprovider=facebook&authorid=" + profile.getId();
    }

    /**
     * The user's stored state of this terminal, or null when a like can't be sent now (offline or
     * not logged in).
     */
    private LikeStatus getLikeStatus() {
        // Offline, null is returned and the tap sends nothing.
        if (!SystemContext.isOnline(getActivity(), true)) {
            return null;
        }

        // Without a Facebook login the user is asked to log in, and nothing is sent.
        if (!SystemContext.isFacebookLogin()) {
            Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
            return null;
        }

        profile = Profile.getCurrentProfile();
        if (profile == null) {
            return null;
        }

        // With no stored row the state counts as 0; the new LikeStatus is not saved here, and send
        // stores a row only after the server accepts a request.
        LikeStatus likeStatus = db.getTerminalLikeByTerminalId(terminal.id);
        return likeStatus != null ? likeStatus : new LikeStatus(terminal.id, 0);
    }

    /**
     * Sends one request; when the server accepts it, the counts and the stored state change. A
     * switch from like to dislike or back then taps the other button, which sends the second half.
     */
    private void send(Call<LikeResponce> call, final int likes, final int dislikes, final int status, final View next) {
        call.enqueue(new Callback<LikeResponce>() {
            @Override
            public void onResponse(Call<LikeResponce> call, Response<LikeResponce> response) {
                // Error code 0 means accepted; any other code leaves the counts, the stored state
                // and the buttons as they were, and no second step of a switch is sent.
                if (response.body().error.code == 0) {
                    // Each delta is -1, 0 or +1, chosen by the click handler to match its request.
                    terminal.likes += likes;
                    terminal.dislikes += dislikes;
                    // the list shows the loaded info's counts: keep them in step
                    if (terminal.info != null) {
                        terminal.info.likes += likes;
                        terminal.info.dislikes += dislikes;
                    }

                    // The row is read again rather than taken from the tap, since the first step
                    // of a switch may have created it.
                    LikeStatus likeStatus = db.getTerminalLikeByTerminalId(terminal.id);
                    if (likeStatus == null) {
                        db.addTerminalLike(new LikeStatus(terminal.id, status));
                    } else {
                        likeStatus.status = status;
                        db.updateTerminalLike(likeStatus);
                    }

                    // After the redraw, the likes label is animated when likes changed, otherwise
                    // the dislikes label.
                    updateControls();
                    (likes != 0 ? likeText : dislikeText).startAnimation(animText);

                    // The click comes only after the new state is stored, so the handler reads
                    // state 0 and sends the second request of a switch.
                    if (next != null) {
                        next.performClick();
                    }
                }
            }

            @Override
            public void onFailure(Call<LikeResponce> call, Throwable t) {
            }
        });
    }

    /**
     * Shows the counts and the user's stored like state; called again after a login.
     */
    public void updateControls() {
        // Without an edited terminal the views were never looked up, so there is nothing to draw.
        if (terminal == null) {
            return;
        }

        likeText.setText(Integer.toString(terminal.likes));
        dislikeText.setText(Integer.toString(terminal.dislikes));

        LikeStatus likeStatus = db.getTerminalLikeByTerminalId(terminal.id);
        // A missing row counts as 0, so both buttons show their off colors; each button turns
        // active only for its own state, 1 or 2.
        int status = likeStatus == null ? 0 : likeStatus.status;
        likeButton.setBackgroundColor(getResources().getColor(status == 1 ? R.color.comment_like_active : R.color.comment_like_off));
        dislikeButton.setBackgroundColor(getResources().getColor(status == 2 ? R.color.comment_dislike_active : R.color.comment_dislike_off));
    }
}
