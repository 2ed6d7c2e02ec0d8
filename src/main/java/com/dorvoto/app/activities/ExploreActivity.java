/*
 * Displays one explore project as a scrolling list and lets the user post new comments on it; the
 * first row is a project header and the remaining rows are its comments. The project arrives as a
 * parcelable intent extra and is shared by the activity, the adapter and the comment loader.
 * CommentNetworkLoader delivers the comment list through the loader callbacks into
 * CommentListAdapter.setData. Sending goes through a retained fragment that runs the network post
 * on a background task and reports back to onCommentResponse, which updates the loader and the
 * input field. Users without an account are sent to sign-in first.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.explore.Comment;
import com.dorvoto.explore.CommentNetworkLoader;
import com.dorvoto.explore.ExploreData;
import app.canvas.ImageUrls;
import com.dorvoto.toolbox.TimeSince;
import com.dorvoto.ui.widgets.TtfTextView;

import java.util.List;

/**
 * Shows a project from explore
 */
public class ExploreActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Comment>>, View.OnClickListener {
    /**
     * Project being shown. Its commentCount is incremented locally after a successful post and
     * read by the empty-row view holder.
     */
    private ExploreData exploreData;
    private RecyclerView listView;
    private CommentNetworkLoader loader;
    private CommentListAdapter adapter;
    private TextView commentText;
    private ImageView commentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_explore);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Must be read before the adapter and loader are created, since both are built from it.
        exploreData = getIntent().getParcelableExtra("explore_parceable");

        commentButton = (ImageView) findViewById(R.id.leaveCommentButton);
        commentButton.setOnClickListener(this);

        commentText = (TextView)findViewById(R.id.leaveCommentText);
        // Lets the keyboard's send action post the comment the same way as the button. Other
        // actions return false so the default handling still runs.
        commentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendComment();
                    handled = true;
                }
                return handled;
            }
        });

        adapter = new CommentListAdapter(this, exploreData);

        listView = (RecyclerView)findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setClipToPadding(false);
        listView.setAdapter(adapter);

        // Uses loader id 1. initLoader returns the existing loader when one already exists for
        // that id, so after a configuration change the same instance is kept and its results are
        // delivered again. The cast relies on onCreateLoader always creating a
        // CommentNetworkLoader.
        loader = (CommentNetworkLoader)getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 5009 is the sign-in screen launched from sendComment. Only a successful
        // sign-in continues to the first sync dialog.
        if (requestCode == 5009 && resultCode == RESULT_OK) {
            showFirstSyncDialog();
        }
    }


    /**
     * Disables the input and the send button while a post is in flight, so a second tap cannot
     * start a parallel send.
     */
    private void setSendingComment(boolean sending)
    {
        commentText.setEnabled(!sending);
        commentButton.setEnabled(!sending);
    }

    /**
     * Called on the UI thread by RetainedSendFragment once the post finishes; a null comment means
     * the request failed or threw. On success the comment is handed to the loader and the text is
     * cleared, so the list refresh is driven by the loader rather than by the adapter directly.
     */
    private void onCommentResponse(Comment theComment)
    {
        setSendingComment(false);
        if(theComment != null)
        {
            exploreData.commentCount++;
            loader.addComment(theComment);
            commentText.setText(null);
            commentText.setError(null);
        } else {
            commentText.setError("Error sending, please retry");
        }
    }

    private void sendComment()
    {
        // Empty input does nothing at all, not even the sign-in prompt.
        String commentMessage = commentText.getText().toString();
        if(commentMessage.length() != 0)
        {
            if(hasUser())
            {
                final Comment theComment = new Comment();
                theComment.message = commentMessage;
                // Filled locally before sending: the message, a display time text and the project
                // uuid, all carried by the object the post request receives.
                theComment.timeSinceCreation = "Just now";
                theComment.projectUuid = exploreData.uuid;

                commentText.setError(null);
                setSendingComment(true);
                // A new fragment is created for each send. It attaches itself under the tag
                // "send-frag" and removes itself after the response.
                RetainedSendFragment rf = new RetainedSendFragment();
                rf.sendComment(this, exploreData, theComment, getSupportFragmentManager());
            } else {
                // The sign-in result comes back to onActivityResult with request code 5009. The
                // typed text is left in the field.
                Intent intent = new Intent(this, SignInChoiceActivity.class);
                intent.putExtra("sign_in_from", 2);
                startActivityForResult(intent, 5009);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.leaveCommentButton)
        {
            sendComment();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public Loader<List<Comment>> onCreateLoader(int id, Bundle args) {
        return new CommentNetworkLoader(this, exploreData);
    }

    @Override
    public void onLoadFinished(Loader<List<Comment>> loader, List<Comment> data) {
        adapter.setData(data, exploreData);
    }

    @Override
    public void onLoaderReset(Loader<List<Comment>> loader) {
        adapter.setData(null, exploreData);
    }

    /**
     * Binds the header row: the project thumbnail, the author's avatar and name, the description,
     * the like count and the relative creation time.
     */
    public static class VHHeader extends RecyclerView.ViewHolder {
        private Context context;
        private View imageWrapper;
        private ImageView avatar;
        private TextView username;
        private TextView description;
        private TextView timeCreated;
        private TextView numLikes;
        private ImageView imageView;

        public VHHeader(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.listitem_comment_header, parent, false));
            this.context = context;

            imageWrapper = itemView.findViewById(R.id.imageWrapper);
            avatar = (ImageView) itemView.findViewById(R.id.projectUserAvatar);
            username = (TextView) itemView.findViewById(R.id.projectUserName);
            description = (TextView) itemView.findViewById(R.id.projectDescription);
            timeCreated = (TextView) itemView.findViewById(R.id.projectTime);
            numLikes = (TextView) itemView.findViewById(R.id.projectLikeCount);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        public void update(ExploreData exploreData, View.OnClickListener clickListener) {
            // header data
            CachedProps props = exploreData.getProps();
            props.getOrientation();
            props.getDeviceFrame();
            props.getFrameColor();

            // Tapping the image goes to the adapter's onClick, which opens the project in
            // PlayActivity.
            imageWrapper.setOnClickListener(clickListener);

            ImageUrls.getProjectImageUrl(context, exploreData);

            ImageService.loadThumb(context, imageView, ImageUrls.getProjectImageUrl(context, exploreData));

            // author data
            User author = exploreData.user;
            // Without an author, the avatar and name views keep whatever an earlier bind left in
            // them.
            if (author != null) {
                String authorUrl = ImageUrls.getGravatarUrl(author.gravatarData);
                if (authorUrl != null) {
                    ImageService.loadAvatar(context, avatar, authorUrl);
                } else {
                    // Clears the avatar when the author has no gravatar URL.
                    avatar.setImageDrawable(null);
                }
                username.setText(author.username);
            }

            // description
            if (exploreData.description != null && exploreData.description.length() != 0) {
                // Only a non-empty description is shown. Null or empty hides the view with GONE,
                // so it takes no space.
                description.setText(exploreData.description);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            numLikes.setText(String.valueOf(exploreData.likeCount));

            // time stamp
            context.getResources();
            timeCreated.setText(TimeSince.get(context, exploreData.dateCreated, false));
        }
    }

    /**
     * Fills the single row shown when there are no comments to list. A null comments list means
     * the load has not finished, and the spinner shows only if the project reports comments. A
     * loaded but empty list while commentCount > 0 shows the failure view; with commentCount 0,
     * both views stay invisible.
     */
    public static class VHEmpty extends RecyclerView.ViewHolder {
        private Context context;
        private View failed;
        private View loading;

        public VHEmpty(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.listitem_comments_empty, parent, false));
            this.context = context;
            failed = itemView.findViewById(R.id.empty_failed);
            loading = itemView.findViewById(R.id.loading);
        }

        public void update(ExploreData data, List<Comment> comments) {
            if (comments == null) {
                loading.setVisibility(data.commentCount > 0 ? View.VISIBLE : View.INVISIBLE);
                failed.setVisibility(View.INVISIBLE);
            } else {
                loading.setVisibility(View.INVISIBLE);
                failed.setVisibility(comments.size() == 0 && data.commentCount > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Binds one comment row. It needs data.marvelUserFk to be non-null, since its username and
     * gravatar are read without a check.
     */
    public static class VHComment extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TtfTextView username;
        private TextView time;
        private TextView text;

        public VHComment(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.listitem_comment, parent, false));
            avatar = (ImageView) itemView.findViewById(R.id.userAvatar);
            username = (TtfTextView) itemView.findViewById(R.id.userName);
            username.setAutoCapWords(true);
            time = (TextView) itemView.findViewById(R.id.time);
            text = (TextView) itemView.findViewById(R.id.commentText);
        }

        public void update(Comment data) {
            username.setText(data.marvelUserFk.username);
            text.setText(data.message);
            time.setText(TimeSince.get(time.getContext(), data.createdAt, true));

            String avatarUrl = ImageUrls.getGravatarUrl(data.marvelUserFk.gravatarData);
            if (avatarUrl != null) {
                ImageService.loadAvatar(avatar.getContext(), avatar, avatarUrl);
            } else {
                // Falls back to a bundled default avatar when no gravatar URL can be built.
                avatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }
    //
    // ITEMS
    //
    public static class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {
        /**
         * View type codes shared by getItemViewType and onCreateViewHolder.
         */
        public int ITEM = 1;
        public int HEADER = 2;
        public int EMPTY = 3;
        private Context context;
        private List<Comment> comments;
        private ExploreData exploreData;

        CommentListAdapter(Context context, ExploreData exploreData) {
            // Stable ids come from getItemId: fixed negative values for the header and empty rows,
            // and a value derived from each comment's uuid.
            setHasStableIds(true);
            this.context = context;
            this.exploreData = exploreData;
        }

        /**
         * Passing null (loader reset or not yet loaded) makes the adapter show the header plus the
         * empty row.
         */
        public void setData(List<Comment> comments, ExploreData exploreData) {
            this.comments = comments;
            this.exploreData = exploreData;
            notifyDataSetChanged();
        }

        /**
         * Click listener for the header image. It opens the project in PlayActivity by vanity id,
         * with project type 2.
         */
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, PlayActivity.class);
            intent.putExtra("project_vanity_id", exploreData.vanityId); // Need to pass vanity_id
            intent.putExtra("project_type", 2);
            context.startActivity(intent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than HEADER or EMPTY gets a comment holder.
            return viewType == HEADER ? new VHHeader(context, parent) : viewType == EMPTY ? new VHEmpty(context, parent) : new VHComment(context, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Comment rows are offset by one because position 0 is always the header, so position
            // 3 binds comments.get(2).
            if (holder.getItemViewType() == HEADER) {
                ((VHHeader) holder).update(exploreData, this);
            } else if (holder.getItemViewType() == EMPTY) {
                ((VHEmpty) holder).update(exploreData, comments);
            } else {
                ((VHComment) holder).update(comments.get(position - 1));
            }
        }

        /**
         * Builds a long from the last two dash-separated hex groups of a uuid: the second-to-last
         * is shifted left 48 bits and the last is ORed in. For "...-1234-00000000000f" this gives
         * 0x1234 << 48 | 0xf = 0x123400000000000F. A standard uuid's last group has 12 hex digits,
         * which exactly fill the low 48 bits. A non-hex group makes parseLong throw
         * NumberFormatException.
         */
        protected long uuidToLongId(String uuid) {
            String[] comp = uuid.split("-");
            long id = Long.parseLong(comp[comp.length - 2], 16);
            id = id << 48;
            id |= Long.parseLong(comp[comp.length - 1], 16);
            return id;
        }

        @Override
        public long getItemId(int position) {
            int type = getItemViewType(position);
            // Fixed negative ids keep the header and empty rows apart from each other.
            if (type == HEADER) return -1;
            if (type == EMPTY) return -2;
            return uuidToLongId(comments.get(position - 1).uuid);
        }

        public int getCommentCount() {
            return comments == null ? 0 : comments.size();
        }

        @Override
        public int getItemCount() {
            // There are always at least two rows. With 0 comments they are the header and the
            // empty row; otherwise it is the header plus one row per comment, so 5 comments give 6
            // rows.
            int count = getCommentCount();
            if (count == 0) {
                return 2;
            }
            return count + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return HEADER;
            int count = getCommentCount();
            if (count == 0) return EMPTY;
            return ITEM;
        }
    }

    //
    // COMMENT SENDING
    //
    public static class RetainedSendFragment extends Fragment {

        private ExploreActivity activity;
        private AsyncTask<Void, Void, Comment> sendTask;

        /**
         * Retaining the instance keeps the fragment and its running task alive across activity
         * recreation, so the result is still delivered after a rotation.
         */
        public RetainedSendFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Refreshes the activity reference on every attach, so onPostExecute calls the current
            // activity rather than a destroyed one.
            this.activity = (ExploreActivity) context;
        }

        /**
         * Adds this fragment to the manager before starting the task, so it is retained while the
         * post runs.
         */
        public void sendComment(final Context context, final ExploreData exploreData, final Comment comment, FragmentManager fragMan) {
            FragmentTransaction tran = fragMan.beginTransaction();
            tran.add(this, "send-frag");
            tran.commit();

            sendTask = new AsyncTask<Void, Void, Comment>() {
                @Override
                protected Comment doInBackground(Void... params) {
                    // Runs on a background thread and blocks on the future. Any exception leaves
                    // the result null, which onCommentResponse treats as a failure.
                    ApiRequest.Future<Comment> future = RestApi.get(context).serialPostComment(exploreData, comment);
                    Comment result = null;
                    try {
                        result = future.get();
                    } catch (Exception e) {

                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Comment theComment)
                {
                    super.onPostExecute(theComment);
                    // onPostExecute runs on the UI thread, so the activity's views can be touched
                    // here.
                    activity.onCommentResponse(theComment);
                    // getFragmentManager is null once the fragment is no longer attached.
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // state was saved.
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        fm.beginTransaction().remove(RetainedSendFragment.this).commitAllowingStateLoss();
                    }
                }
            };

            sendTask.execute();
        }
    }
}
