/*
 * Shows the comments of the terminal that SystemContext marks as edited, and lets a user signed in
 * with Facebook post comments and like or dislike them. onCreateView wires the buttons, then
 * buildCommentList adds the first three comments as table rows. The field comments keeps the ones
 * not yet shown, and each show-more tap moves up to five more into the table. Posting and voting
 * go through the host MainActivity's ServerApi, and only a response whose error code is 0 changes
 * the Comment, the local DBHelper records and the labels. Each comment's vote state is stored as a
 * LikeStatus of 0, 1 or 2, and each row keeps its Comment as tag so updateControls can recolor the
 * vote buttons later.
 */
package Fragments;

import Classes.DBHelper;
import Classes.SystemContext;

import Model.Comment;
import Model.LikeResponce;
import Model.LikeStatus;
import Model.Responce;
import Model.Terminal;

import Network.ServerApi;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garranor.LoginActivity;
import com.garranor.MainActivity;
import com.garranor.R;
import com.facebook.Profile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentItemFragment extends Fragment {

    View mRoot;
    TableLayout table;
    Button loginButton;
    TextView showMore;
    /**
     * Comments not yet added as table rows. Each batch that is shown is removed from this list, so
     * its size is how many a show-more tap can still reveal.
     */
    ArrayList<Comment> comments;
    TextView noCommentsLbl;
    TextView commentText, commentCountText;
    DBHelper db;
    SystemContext systemContext;
    EditText nameEdit, messageEdit;
    RelativeLayout addCommentLayout;
    /**
     * Terminal being edited, read once from SystemContext. When it is null, onCreateView returns
     * before the add and cancel buttons are wired and before any row is built.
     */
    Terminal terminal;
    /**
     * Current Facebook profile, refreshed by updateControls and by the add and vote handlers. Its
     * id is sent as authorid in every server request.
     */
    Profile profile;
    TextView tvAdd;

    /**
     * Loaded once and replayed on a like or dislike count label after each successful vote.
     */
    Animation animText;

    public CommentItemFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // attachToRoot is false because the fragment framework adds the returned view to parent
        // itself.
        mRoot = inflater.inflate(R.layout.fragment_comment_item, parent, false);

        systemContext = SystemContext.getInstance();
        terminal = systemContext.getEditedTerminal();


        nameEdit = (EditText) mRoot.findViewById(R.id.commentNameEdt);
        messageEdit = (EditText) mRoot.findViewById(R.id.commentMessageEdt);
        animText = AnimationUtils.loadAnimation(getActivity(), R.anim.text_anim);


        // Local store for comments and their LikeStatus rows. Vote handlers read the current
        // status from here before picking which request to send.
        db = new DBHelper(getActivity());

        noCommentsLbl = (TextView) mRoot.findViewById(R.id.info_item_no_comment);
        commentText = (TextView) mRoot.findViewById(R.id.comment_fragment_title);
        commentCountText = (TextView) mRoot.findViewById(R.id.info_item_comment_count);
        addCommentLayout = (RelativeLayout) mRoot.findViewById(R.id.info_item_add_comment);
        table = (TableLayout) mRoot.findViewById(R.id.itemInfoCommentTable);

        loginButton = (Button) mRoot.findViewById(R.id.item_info_facebook_login);


        // Starts LoginActivity through the host activity, so the LOGIN_RESULT result arrives in
        // the activity's onActivityResult and not in this fragment's.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("Login", true);
                getActivity().startActivityForResult(intent, SystemContext.LOGIN_RESULT);
            }
        });

        showMore = (TextView) mRoot.findViewById(R.id.itemInfoShowMoreComentsBtn);
        // Reveals up to addingRowCount more comments from the remainder held in comments.
        showMore.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {

                if (terminal.info == null || terminal.info.comments == null) {
                    return;
                }

                // comments is null only if no list was built yet. It is then refilled from the
                // full terminal list, starting at its first comment.
                if (comments == null) {
                    comments = new ArrayList<>(terminal.info.comments);
                }

                // Takes five, or fewer when fewer remain. With 7 left, 5 rows are added and 2
                // stay, so the link stays visible. On the next tap count is 2, so the link becomes
                // INVISIBLE, both rows are added, and the empty list then makes it GONE.
                int count = addingRowCount;
                List<Comment> removedItems = new ArrayList<>();
                if (comments.size() <= addingRowCount) {
                    count = comments.size();
                }
                if (count < addingRowCount) {
                    showMore.setVisibility(View.INVISIBLE);
                }
                for (int i = 0; i < count; i++) {
                    Comment comment = comments.get(i);
                    addRow(table, comment);
                    removedItems.add(comment);
                }
                // Removal waits until after the loop so the indices used by comments.get(i) stay
                // valid while rows are added.
                for (Comment removedItem : removedItems) {
                    comments.remove(removedItem);
                }
                if (comments.size() == 0) {
                    showMore.setVisibility(View.GONE);
                }

                table.requestLayout();
            }
        });


        // Without a terminal the fragment stays blank: tvAdd is never looked up and no rows are
        // built.
        if (terminal == null) {
            return mRoot;
        }

        updateCommentCount();

        // No info means no comments, so the empty label is shown and the table and show-more link
        // are hidden.
        if (terminal.info == null) {
            hideButtons();
        }

       // This keeps the terminal's own list for the moment. buildCommentList below replaces it
       // with a copy before any items are removed.
       comments = terminal.info == null ? null : (ArrayList<Comment>) terminal.info.comments;
        // buildCommentList sets the final visibility of show-more from what remains after the
        // first three rows.
        if (comments == null || comments.size() == 3) {
            showMore.setVisibility(View.GONE);
        }


        // Sends the typed comment. The handler does nothing unless the device is online, the user
        // is signed in with a current profile, and the message is not empty.
        TextView btnAdd = (TextView) mRoot.findViewById(R.id.itemInfoAddBtn);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!SystemContext.isOnline(getActivity(), true)) {
                    return;
                }
 
                if(!checkFacebookLogin()){
                	return;
                }
                
            	profile = Profile.getCurrentProfile();
                 if(profile == null){
                    return;
                }
                
                if(messageEdit.getText().length() == 0){
                	return;
                }

                // Second connectivity check on the active network. When it fails, no request is
                // sent and the form stays as it is.
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
                if (isOnline) {
                    // Full URL built from the terminal id, with the message text and author name
                    // percent-encoded by Uri.encode, an empty email, and the Facebook profile id
                    // as authorid.
                    getServerApi().sendMessage("http://api.service.example:8080/service/atm/" + Integer.toString(terminal.info.id) + 
                    		"/add_comment?text=" + Uri.encode(messageEdit.getText().toString()) + "&author=" + Uri.encode(nameEdit.getText().toString())
                            + "&email=&authprovider=facebook&authorid=" + profile.getId())
                            .enqueue(new Callback<Responce>() {
                                @Override
                                public void onResponse(Call<Responce> call, Response<Responce> response) {
                                    // the screen was left before the answer came
                                    if (getActivity() == null)
                                        return;
                                    // a failed status has no body
                                    if (response.body() != null && response.body().error.code == 0) {
                                        // Local display time in 12-hour form with an AM/PM marker.
                                        // It is stored with the comment, not taken from the
                                        // server.
                                        String time = new SimpleDateFormat("dd.MM.yyyy hh:mm aaa").format(new Date());
                                        // The comment id is the one the server returned in
                                        // result.id, so later vote requests for this row use the
                                        // server's id.
                                        Comment comment = new Comment(response.body().result.id, 0, 0,
                                                messageEdit.getText().toString(), time, "", nameEdit.getText().toString(), terminal.info.id);
                                        DBHelper db = new DBHelper(getActivity());
                                        db.addComment(comment);


                                        // Appending to the terminal's list is what makes
                                        // updateCommentCount below count the new comment.
                                        terminal.info.comments.add(comment);

                                        // The new row goes at the end of the table, after any rows
                                        // already shown, whether or not older comments are still
                                        // waiting behind show-more.
                                        TableRow row = addRow(table, comment);

                                        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

                                        row.startAnimation(animation);
                                        table.requestLayout();
                                        messageEdit.setText("");
                                        nameEdit.setText("");

                                        updateCommentCount();

                                        // The table may have been hidden by hideButtons when the
                                        // terminal had no comments before this one.
                                        table.setVisibility(View.VISIBLE);

                                        hideKeyboard();
                                        addCommentLayout.setVisibility(View.GONE);
                                        tvAdd.setVisibility(View.VISIBLE);
                                    } 
                                }

                                // A failed request leaves the form open with its text, so the user
                                // can press add again.
                                @Override
                                public void onFailure(Call<Responce> call, Throwable t) {
                                }
                            });
                }
            }
        });

        // Opens the comment form. Without a Facebook login it only shows a toast.
        tvAdd = (TextView) mRoot.findViewById(R.id.info_item_add_comment_btn);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkFacebookLogin()) {
                    Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
                    return;
                }

                // The name is prefilled from the profile cached by updateControls or an earlier
                // handler, and is empty when none was found.
                nameEdit.setText(profile != null ? profile.getFirstName() : "");
                tvAdd.setVisibility(View.INVISIBLE);
                
               messageEdit.setText("");
 
                nameEdit.beginBatchEdit();
                // scrollToBottom requires the host to be a MainActivity.
                addCommentLayout.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).scrollToBottom();
            }
        });

        // Discards the draft and returns to the state with only the add link visible.
        TextView cancelbutton = (TextView) mRoot.findViewById(R.id.infoCancelBtn);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageEdit.setText("");
                nameEdit.setText("");
                hideKeyboard();
                tvAdd.setVisibility(View.VISIBLE);
                addCommentLayout.setVisibility(View.GONE);
            }
        });

        // Sets the name field and the login button for the current login state. There are no rows
        // yet, so likes are not refreshed.
        updateControls(false);


        buildCommentList();
        
        return mRoot;
    }


    /**
     * The cast requires the fragment to be hosted by a MainActivity.
     */
    private ServerApi getServerApi() {
        return ((MainActivity) getActivity()).getServerApiNotLoc();
    }

    /**
     * Returns true when the host is destroyed (API 17 and later) or finishing (older versions).
     */
    private Boolean isActivityGone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getActivity().isDestroyed();
        }

        return getActivity().isFinishing() ? true : getActivity() == null;
    }

    /**
     * Null while the fragment is detached from its activity.
     */
    public MainActivity getMainActivity() {
        return getActivity() != null ? ((MainActivity) getActivity()) : null;
    }    
    
    /**
     * Public so the host can call it after a login change. Passing true also recolors every row's
     * vote buttons from the stored LikeStatus.
     */
    public void updateControls(boolean updateLikes) {

        if (SystemContext.isFacebookLogin()) {

            profile = Profile.getCurrentProfile();

            if (profile != null) {
                nameEdit.setText(profile.getFirstName());
            }

        }

        // The login button only shows while the user is not signed in with Facebook.
        loginButton.setVisibility(SystemContext.isFacebookLogin() ? View.GONE : View.VISIBLE);

        // Closes an open comment form once the user is no longer signed in.
        if(!checkFacebookLogin()) {
            addCommentLayout.setVisibility(View.GONE);
        }

        if (updateLikes) {
            // Children that are not TableRow are skipped. Each row's tag is the Comment set in
            // addRow, whose id selects its stored vote state.
            int childCount = table.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = table.getChildAt(i);
                if (!(childView instanceof TableRow)) {
                    continue;
                }
                TableRow row = (TableRow) childView;
                ImageButton likeButton = (ImageButton) row.findViewById(R.id.commentLikeBtn);
                ImageButton dislikeButton = (ImageButton) row.findViewById(R.id.commentDislikeBtn);

                LikeStatus likeStatus = db.getCommentLikeByCommentId(((Comment) row.getTag()).id);
                updateLikeButton(likeStatus, likeButton, dislikeButton);
            }

        }
    }

    /**
     * Uses the focused view's window token. When nothing has focus, the keyboard is left as it is.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

                  if (view != null) {
                      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                  }
    }

    private void updateCommentCount() {
        // Counts 0 when the terminal has no info or no comment list.
        int commentCount = terminal.info != null && terminal.info.comments != null ? terminal.info.comments.size() : 0;
        commentCountText.setText(Integer.toString(commentCount));
    }

    private void hideButtons() {
        noCommentsLbl.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the table's space in the layout, while show-more is removed entirely.
        table.setVisibility(View.INVISIBLE);
        showMore.setVisibility(View.GONE);
    }

    public boolean checkFacebookLogin() {
       return SystemContext.isFacebookLogin() ? true : false;
    }

    /**
     * Builds the first page of rows. With 8 comments, 3 rows are added and 5 remain, so show-more
     * is visible. With 2 comments, both are added, show-more is hidden and nothing remains.
     */
    private void buildCommentList() {
        if (terminal == null || terminal.info == null || terminal.info.comments == null || terminal.info.comments.size() == 0) {
            hideButtons();
            return;
        }

        noCommentsLbl.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);

        // Working copy, so removing shown comments never shrinks the terminal's own list, which
        // updateCommentCount counts.
        comments = new ArrayList<>(terminal.info.comments);
        List<Comment> removedChildren = new ArrayList<>();
        int count = 3;
        if (comments.size() <= count) {
            count = comments.size();
        }
        if (count < 3) {
            showMore.setVisibility(View.GONE);
        }
        for (int i = 0; i < count; i++) {
            Comment comment = comments.get(i);
            removedChildren.add(comment);
            addRow(table, comment);
        }
        for (Comment child : removedChildren) {
            comments.remove(child);
        }
        if (comments.size() > 0) {
            showMore.setVisibility(View.VISIBLE);
        }

        table.requestLayout();
    }
    
    /**
     * Slides a view horizontally by absolute pixels from from to to in 300 ms, while it fades over
     * 700 ms. When from is 0 the alpha goes from 1.0 to 0.49 (sliding out), otherwise from 0.49
     * back to 1.0.
     */
    public AnimationSet createAnimation(int from, int to) {

        AnimationSet s = new AnimationSet(false);
        s.setFillAfter(true);

        Animation alpha = new AlphaAnimation((from == 0 ? 1.0F : 0.49F), (from != 0 ? 1.0F : 0.49F));
        // 1000 / 1000 is integer 1, so the duration is 700 ms. Likewise the translate below runs
        // for 300 ms.
        alpha.setDuration(1000 / 1000 * 700);
        alpha.setFillAfter(true);
        alpha.setRepeatMode(Animation.REVERSE);

        // Type 0 is Animation.ABSOLUTE for all four coordinates, so from and to are pixel offsets
        // on X and Y stays at 0.
        Animation anim = new TranslateAnimation(0, from, 0, to, 0, 0.0f, 0, 0.0f);
        anim.setDuration(1000 / 1000 * 300);
        anim.setFillAfter(true);
        anim.setRepeatMode(Animation.REVERSE);

        s.addAnimation(anim);
        s.addAnimation(alpha);

        return s;
    }    

    /**
     * Alternates the row background color each time a row is added. Being static, the alternation
     * carries over between instances of this fragment.
     */
    static boolean commentPos;
    /**
     * Number of rows each show-more tap adds, after the first three.
     */
    final int addingRowCount = 5;

    /**
     * Inflates one comment row, fills its labels, wires the slide and vote handlers, colors the
     * vote buttons from the stored status, and appends the row to the table.
     */
    private TableRow addRow(TableLayout table, final Comment comment) {
        TableRow row = (TableRow) View.inflate(getActivity(), R.layout.comment_item, null);
        ((TextView) row.findViewById(R.id.commentItemName)).setText(
                comment.author != null && comment.author.length() != 0 ? comment.author : getString(R.string.comment_unnamed));
        ((TextView) row.findViewById(R.id.commentTimeLbl)).setText(comment.time);
        ((TextView) row.findViewById(R.id.commentLikeLbl)).setText(Integer.toString(comment.likes));
        ((TextView) row.findViewById(R.id.commentDislikeLbl)).setText(Integer.toString(comment.dislikes));
        ((TextView) row.findViewById(R.id.commentLbl)).setText(comment.text);
        ImageView titleImage = ((ImageView) row.findViewById(R.id.commentItemTitleImage));
        SystemContext.LoadBitmapToImageView(titleImage, getActivity(), R.mipmap.oval_52, android.R.color.holo_red_light, true);
        

        final RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.commentInfoLayout);
        // The tag on rl is true while the info layout covers the vote buttons and false after it
        // has slid aside. Vote taps are ignored while it is true.
        if (rl.getTag() == null) {
            rl.setTag(true);
        }

         rl.setBackgroundColor(getResources().getColor(commentPos ? R.color.list_item_first : R.color.list_item_second));
        commentPos = !commentPos;
        noCommentsLbl.setVisibility(View.GONE);
        

        final LinearLayout buttonLayout = (LinearLayout) row.findViewById(R.id.commentButtonLayout);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state decides the direction. When the buttons are covered, rl slides
                // left by the button panel's width; otherwise it slides back to 0.
                final boolean bShow = (boolean) rl.getTag();
                // The width is read at tap time, when the row has already been laid out.
                LinearLayout buttonLayout = ((LinearLayout) row.findViewById(R.id.commentButtonLayout));
                Animation animation = createAnimation((bShow ? 0 : -buttonLayout.getWidth()), (bShow ? -buttonLayout.getWidth() : 0));
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {


                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        int w = buttonLayout.getWidth();
                        int h = buttonLayout.getHeight();
                        Rect r = new Rect();
                        buttonLayout.getLocalVisibleRect(r);
                        buttonLayout.getGlobalVisibleRect(r);
                        // The state flips only when the slide ends, so a tap during the animation
                        // still sees the old state.
                        rl.setTag(!bShow);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rl.startAnimation(animation);
            }
        });
        int w = buttonLayout.getWidth();
        int h = buttonLayout.getHeight();
        Rect r = new Rect();
        buttonLayout.getLocalVisibleRect(r);
        buttonLayout.getGlobalVisibleRect(r);


        // updateControls relies on this tag to find the row's Comment.
        row.setTag(comment);

        ImageButton likeButton = (ImageButton) row.findViewById(R.id.commentLikeBtn);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!SystemContext.isOnline(getActivity(), true))
                    return;
                

                if(!checkFacebookLogin()) {
                    Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
                    return;
                }

                profile = Profile.getCurrentProfile();
                if (profile == null) {
                    return;
                }

                 // Votes only count after the row was tapped to uncover its buttons.
                 if ((boolean) rl.getTag()) {
                    return;
                }
                
                if(!checkFacebookLogin()){
                	return;
                }               
                
                // No record or status 0 sends a like, and status 1 removes the like. Status 2
                // removes the dislike first and passes this button as next, so its click runs
                // again once the status is 0 and then sends the like.
                LikeStatus likeStatus = db.getCommentLikeByCommentId(comment.id);
                if (likeStatus == null || (likeStatus != null && likeStatus.status == 0)) {
                    like(likeStatus, comment, row);
                } else if (likeStatus != null && likeStatus.status == 1) {
                    unlike(likeStatus, comment, row, null);
                } else if (likeStatus != null && likeStatus.status == 2) {
                    undislike(likeStatus, comment, row, v);
                }
            }
        });

        ImageButton dislikeButton = (ImageButton) row.findViewById(R.id.commentDislikeBtn);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!SystemContext.isOnline(getActivity(), true))
                    return;
                
                if(!checkFacebookLogin()) {
                    Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
                    return;
                }

                profile = Profile.getCurrentProfile();
                if (profile == null) {
                    return;
                }

                if ((boolean) rl.getTag()) {
                    return;
                }

                if(!checkFacebookLogin()){
                	return;
                }               

                LikeStatus likeStatus = db.getCommentLikeByCommentId(comment.id);
                // Mirror of the like button. Status 1 removes the like and then re-clicks this
                // button to dislike, while status 2 only removes the dislike.
                if (likeStatus == null || (likeStatus != null && likeStatus.status == 0)) {
                    dislike(likeStatus, comment, row);
                } else if (likeStatus != null && likeStatus.status == 1) {
                    unlike(likeStatus, comment, row, v);
                } else if (likeStatus != null && likeStatus.status == 2) {
                    undislike(likeStatus, comment, row, null);
                }
            }
        });

        // Colors the vote buttons from the stored state when the row is created.
        LikeStatus likeStatus = db.getCommentLikeByCommentId(comment.id);
        updateLikeButton(likeStatus, likeButton, dislikeButton);


        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.list_layout_controller);
        // The controller is set again for every added row. It comes from
        // R.anim.list_layout_controller.
        table.setLayoutAnimation(controller);

               table.addView(row);

        return row;
    }

    // status: 0 = none, 1 = liked, 2 = disliked
    public void updateLikeButton(LikeStatus likeStatus, ImageButton likeButton, ImageButton dislikeButton) {
        // With no stored record, or a status other than 0, 1 or 2, the buttons keep their current
        // background.
        if (likeStatus != null) {
            if (likeStatus.status == 0) {
                likeButton.setBackgroundColor(getResources().getColor(R.color.comment_like_off));
                dislikeButton.setBackgroundColor(getResources().getColor(R.color.comment_dislike_off));
            } else if (likeStatus.status == 1) {
                likeButton.setBackgroundColor(getResources().getColor(R.color.comment_like_active));
                dislikeButton.setBackgroundColor(getResources().getColor(R.color.comment_dislike_off));
            } else if (likeStatus.status == 2) {
                likeButton.setBackgroundColor(getResources().getColor(R.color.comment_like_off));
                dislikeButton.setBackgroundColor(getResources().getColor(R.color.comment_dislike_active));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends a dislike for a comment that has no vote or status 0. On success it raises the count,
     * stores the comment and records status 2.
     */
    private void dislike(LikeStatus likeStatus, final Comment comment, final TableRow row) {

        if(!checkFacebookLogin()) {
            Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
        if (isOnline) {
            // Path relative to the ServerApi base, for example comment id 42 gives
            // comment/42/dislike followed by the Facebook author id.
            getServerApi().commentdislike("comment/" + Integer.toString(comment.id) + "/dislike" + "?authprovider=facebook&authorid=" + profile.getId()).enqueue(new Callback<LikeResponce>() {
                @Override
                public void onResponse(Call<LikeResponce> call, Response<LikeResponce> response) {
                    if (response.body() != null && response.body().error.code == 0) {
                        comment.dislikes++;
                       db.updateComment(comment);

                        TextView commentDislike = (TextView) row.findViewById(R.id.commentDislikeLbl);
                        commentDislike.setText(Integer.toString(comment.dislikes));
                        commentDislike.startAnimation(animText);

                        // A separate local is needed because the captured parameter is final and a
                        // new LikeStatus must be created when none was stored.
                        LikeStatus likeStatus1 = likeStatus;
                        if (likeStatus1 == null) {
                            likeStatus1 = new LikeStatus(comment.id, 2);
                            db.addCommentLike(likeStatus1);
                        } else {
                            likeStatus1.status = 2;
                            db.updateCommentLike(likeStatus1);
                        }

                        // the screen was left before the answer came: stored, not shown
                        if (getActivity() == null)
                            return;
                        updateLikeButton(likeStatus1, ((ImageButton)row.findViewById(R.id.commentLikeBtn)), ((ImageButton)row.findViewById(R.id.commentDislikeBtn)));
                    }
                }

                @Override
                public void onFailure(Call<LikeResponce> call, Throwable t) {
                }
            });
        }

    }

    /**
     * Removes a dislike, which is only called when the stored status is 2, so likeStatus is never
     * null here. On success it sets the status to 0 and, when next is given, clicks it so that
     * button's handler sends its vote.
     */
    private void undislike(LikeStatus likeStatus, final Comment comment, final TableRow row, final View next) {

        if(!checkFacebookLogin()) {
            Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
        if (isOnline) {
            getServerApi().commentundislike("comment/" + Integer.toString(comment.id) + "/undislike"  
            +  "?authprovider=facebook&authorid=" + profile.getId()).enqueue(new Callback<LikeResponce>() {
                @Override
                public void onResponse(Call<LikeResponce> call, Response<LikeResponce> response) {
                    if (response.body() != null && response.body().error.code == 0) {
                        // Decrements the count the dislike raised, then stores the comment so the
                        // database matches the label.
                        comment.dislikes--;
                        db.updateComment(comment);

                        TextView commentDislike = (TextView) row.findViewById(R.id.commentDislikeLbl);
                        commentDislike.setText(Integer.toString(comment.dislikes));
                        commentDislike.startAnimation(animText);
                        likeStatus.status = 0;
                        db.updateCommentLike(likeStatus);

                        // the screen was left before the answer came: stored, not shown
                        if (getActivity() == null)
                            return;
                        updateLikeButton(likeStatus, ((ImageButton)row.findViewById(R.id.commentLikeBtn)), ((ImageButton)row.findViewById(R.id.commentDislikeBtn)));
                        // next is the like button when the user pressed like on a disliked
                        // comment. Its handler now reads status 0 and calls like.
                        if (next != null) next.performClick();
                    }
                }

                @Override
                public void onFailure(Call<LikeResponce> call, Throwable t) {
                }
            });
        }

    }

    /**
     * Sends a like for a comment with no vote or status 0. On success it raises the count, stores
     * the comment and records status 1.
     */
    private void like(LikeStatus likeStatus, final Comment comment, final TableRow row) {
        if(!checkFacebookLogin()) {
            Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
        if (isOnline) {
            getServerApi().commentlike("comment/" + Integer.toString(comment.id) + "/like" + "?authprovider=facebook&authorid=" + profile.getId()).enqueue(new Callback<LikeResponce>() {
                @Override
                public void onResponse(Call<LikeResponce> call, Response<LikeResponce> response) {
                    if (response.body() != null && response.body().error.code == 0) {
                        comment.likes++;
                       db.updateComment(comment);

                        TextView commentLike = (TextView) row.findViewById(R.id.commentLikeLbl);

                        commentLike.setText(Integer.toString(comment.likes));

                        commentLike.startAnimation(animText);

                        // A copy is needed for the same reason as in dislike: a missing record
                        // must be created and saved with status 1.
                        LikeStatus likeStatus1 = likeStatus;
                        if (likeStatus1 == null) {
                            likeStatus1 = new LikeStatus(comment.id, 1);
                            db.addCommentLike(likeStatus1);
                        } else {
                            likeStatus1.status = 1;
                            db.updateCommentLike(likeStatus1);
                        }

                        // the screen was left before the answer came: stored, not shown
                        if (getActivity() == null)
                            return;
                        updateLikeButton(likeStatus1, ((ImageButton)row.findViewById(R.id.commentLikeBtn)), ((ImageButton)row.findViewById(R.id.commentDislikeBtn)));
                    }
                }

                @Override
                public void onFailure(Call<LikeResponce> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Removes a like, which is only called when the stored status is 1. On success it sets the
     * status to 0 and clicks next, if given, so a pending dislike follows.
     */
    private void unlike(LikeStatus likeStatus, final Comment comment, final TableRow row, final View next) {
        if(!checkFacebookLogin()) {
            Toast.makeText(getActivity(), R.string.please_login_facebook, Toast.LENGTH_LONG).show();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());
        if (isOnline) {
            getServerApi().commentunlike("comment/" + Integer.toString(comment.id) + "/unlike"+ "?authprovider=facebook&authorid=" 
            + profile.getId()).enqueue(new Callback<LikeResponce>() {
                @Override
                public void onResponse(Call<LikeResponce> call, Response<LikeResponce> response) {
                    if (response.body() != null && response.body().error.code == 0) {
                        // Decrements the count the like raised, then stores the comment so the
                        // database matches the label.
                        comment.likes--;
                        db.updateComment(comment);

                        TextView commentLike = (TextView) row.findViewById(R.id.commentLikeLbl);
                        commentLike.setText(Integer.toString(comment.likes));
                        commentLike.startAnimation(animText);
                        likeStatus.status = 0;
                        db.updateCommentLike(likeStatus);

                        // the screen was left before the answer came: stored, not shown
                        if (getActivity() == null)
                            return;
                        updateLikeButton(likeStatus, ((ImageButton)row.findViewById(R.id.commentLikeBtn)), ((ImageButton)row.findViewById(R.id.commentDislikeBtn)));
                        // next is the dislike button when the user pressed dislike on a liked
                        // comment. Its handler now reads status 0 and calls dislike.
                        if (next != null) next.performClick();
                    }
                }

                @Override
                public void onFailure(Call<LikeResponce> call, Throwable t) {
                }
            });
        }
    }
}
