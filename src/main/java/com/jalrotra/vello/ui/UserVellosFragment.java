/*
 * Shows the user's feed of greets in a list topped by a collapsing action bar, start panel and
 * camera icon. onStart binds the views, adds a spacer header, and builds the scroll listener and
 * the feed callback that later calls depend on. onResume then takes one step based on the
 * gotFriends and dataLoaded flags: fetch friends, fetch the feed, or load thumbnails. The feed
 * callback merges revello and action times into each greet, sorts the greets, installs the adapter
 * and starts thumbnail loading. Scrolling resizes the panels and fetches thumbnails near the
 * visible rows; coming to rest attaches a video preview to the first visible row. onPause removes
 * the preview, clears image memory and cancels pending work.
 */
package com.jalrotra.vello.ui;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.BitmapLoader;
import com.jalrotra.vello.util.BrowseAdapter;
import com.jalrotra.vello.util.FriendsHandler;
import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.UserGreetsResponse;
import com.jalrotra.vello.widget.SquareFrameLayout;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class UserVellosFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private boolean mAddedView = false;
    /**
     * Set when friend ids are already held or once a feed load starts; onResume skips fetching
     * friends while it is true.
     */
    private boolean gotFriends = false;
    /**
     * True after a feed reply arrives and false again once the view is destroyed; while true,
     * onResume loads thumbnails instead of refetching the feed.
     */
    private boolean dataLoaded = false;
    private boolean bitmapsLoaded = false;
    /**
     * The last successful feed reply; its greets array is the same one the adapter shows, so
     * scroll and preview code index into it directly.
     */
    private UserGreetsResponse currentResponse = null;
    private FriendsHandler grabFriendsTask = null;
    View mTopView = null;
    private ProgressDialog mDialog = null;
    private ApiCallback getMyFeedCallback = null;
    private static UserVellosFragment currentInstance;
    RelativeLayout.LayoutParams mLPActionBar;
    RelativeLayout.LayoutParams mLPStartVello;
    RelativeLayout.LayoutParams mLPCameraIcon;

    AbsListView.LayoutParams mLPListMargin;
    LinearLayout.LayoutParams mLPImgCamera;

    BrowseAdapter userVelloRowAdapter;
    private int counter = 0;
    private final int COUNTER_LIMIT = 5;
    private ImageView mImgMenu;

    public UserVellosFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }


    ListView lvVellos;
    SwipeRefreshLayout ref;
    LinearLayout mLayoutActionBar, mLayoutStartVello, mLayoutCameraIcon;
    private ImageView mImgCamera;
    /**
     * In dp: the action bar never shrinks below this height.
     */
    public static final int ACTIONBAR_MIN_HEIGHT = 40;
    /**
     * In dp: the full height of the action bar and of the start panel when expanded.
     */
    public static final int MAX_PANEL_HEIGHT = 100;


    @Override
    public void onStart() {
        super.onStart();
        Helper.createMediaIgnore();

        // Friend ids may already be held from an earlier visit, in which case onResume goes
        // straight to the feed.
        if (FriendsHandler.getVelloaccountids() != null) gotFriends = true;

        getActivity().findViewById(R.id.img_menu).setVisibility(View.VISIBLE);
        lvVellos = (ListView) getView().findViewById(R.id.list_vellos);
        ref = (SwipeRefreshLayout) getView().findViewById(R.id.refresher);
        ref.setColorSchemeColors(Color.RED, Color.BLACK, Color.BLUE, Color.CYAN);

        mLayoutActionBar = (LinearLayout) getView().findViewById(R.id.layout_actionbar);
        mLayoutStartVello = (LinearLayout) getView().findViewById(R.id.layout_start_vello);

        mLayoutCameraIcon = (LinearLayout) getView().findViewById(R.id.layout_camera_icon);
        // The 40dp minimum is the same size the scroll code shrinks the bar to.
        mLayoutActionBar.setMinimumHeight(Helper.dipToPixels(getActivity(), ACTIONBAR_MIN_HEIGHT));

        mImgCamera = (ImageView) getView().findViewById(R.id.img_camera);
        mImgMenu = (ImageView) getView().findViewById(R.id.img_menu);

        mLPImgCamera = (LinearLayout.LayoutParams) mImgCamera.getLayoutParams();

        // Empty header that leaves room for the expanded panel above the list
        final View marginView = new View(getActivity());
        // 200dp is the two 100dp panels fully expanded, so the first row starts just below them.
        mLPListMargin = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                Helper.dipToPixels(getActivity(), 200)
        );
        marginView.setLayoutParams(mLPListMargin);

        // onStart can run again on the same view after a stop, and the header must not be added
        // twice; onDestroyView clears the flag so a new list gets its header.
        if (!mAddedView) {
            lvVellos.addHeaderView(marginView);
            mAddedView = true;
        }
        ref.setOnRefreshListener(this);
        mLayoutStartVello.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.getInstance().clickStartVello(v);
            }
        });

        mImgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.getInstance().getNavDrawer().open();
            }
        });

        lvVellos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Thumbnails are requested on every fifth scroll callback rather than on each one.
                // The counter only resets when a response is present, so callbacks before it do
                // not skip the first request.
                ++counter;
                if (currentResponse != null && counter >= COUNTER_LIMIT) {
                    loadBitmapsTask();
                    counter = 0;
                }

                // The layout params are read on the first scroll callback, once layout has
                // happened; setMinimizedPosture relies on them being non-null and is only called
                // after this point.
                if (mLPActionBar == null) {
                    mLPActionBar = (RelativeLayout.LayoutParams) mLayoutActionBar.getLayoutParams();
                    mLPStartVello = (RelativeLayout.LayoutParams) mLayoutStartVello.getLayoutParams();
                    mLPCameraIcon = (RelativeLayout.LayoutParams) mLayoutCameraIcon.getLayoutParams();
                }
                // Past position 1, the header and the first row are both off screen, so the panels
                // collapse fully.
                if (firstVisibleItem > 1) {
                    setMinimizedPosture();
                } else {
                    // The first child is cached once, which is the spacer header while the list is
                    // at the top; onDestroyView clears it for the next view.
                    if (mTopView == null) {
                        mTopView = lvVellos.getChildAt(0);
                    }
                    if (mTopView != null && firstVisibleItem <= 1) {
                        // Shrink the action bar and start panel as the header scrolls away
                        int yPos = mTopView.getTop();

                        // yPos is zero at rest and goes negative as the header scrolls up, so the
                        // bar loses one pixel per pixel scrolled down to 40dp; for example yPos of
                        // -30dp gives a bar of 70dp.
                        int h = Math.max(Helper.dipToPixels(getActivity(), ACTIONBAR_MIN_HEIGHT), Helper.dipToPixels(getActivity(), MAX_PANEL_HEIGHT) + yPos);
                        // Caps the bar at 100dp in case the header's top ever sits below the
                        // list's top.
                        if (h > Helper.dipToPixels(getActivity(), MAX_PANEL_HEIGHT)) {
                            h = Helper.dipToPixels(getActivity(), MAX_PANEL_HEIGHT);
                        }
                        mLPActionBar.height = h;

                        int delta = h;

                        // The start panel follows the same curve but can shrink to zero; yPos
                        // -30dp gives 70dp and -70dp gives 30dp while the bar stops at 40dp.
                        h = Math.max(0, Helper.dipToPixels(getActivity(), MAX_PANEL_HEIGHT) + yPos);
                        if (h > Helper.dipToPixels(getActivity(), MAX_PANEL_HEIGHT)) {
                            h = Helper.dipToPixels(getActivity(), MAX_PANEL_HEIGHT);
                        }
                        mLPStartVello.height = h;


                        delta += h;

                        // This reduces to delta / 200dp - 0.5, both in pixels. With both panels
                        // full (delta 200dp) this is 0.5; delta 110dp gives 0.05, and anything
                        // under 100dp goes negative.
                        float alpha = 1 - (Helper.dipToPixels(getActivity(), 200) - delta) / (float) Helper.dipToPixels(getActivity(), 200) - 0.5f;
                        mLayoutCameraIcon.setAlpha(alpha);

                        // The camera icon area spans both panels together, 140dp in the -30dp
                        // example.
                        mLPCameraIcon.height = delta;

                        // The camera image rises with the bar: a 70dp bar gives a 30dp bottom
                        // margin, and a bar at its 40dp minimum gives none.
                        mLPImgCamera.bottomMargin = Math.max(0, mLPActionBar.height - Helper.dipToPixels(getActivity(), ACTIONBAR_MIN_HEIGHT));
                        // The small camera image fades in as the large camera icon fades out.
                        mImgCamera.setAlpha(1 - alpha);

                        // Changing LayoutParams fields in place does not relayout by itself, so
                        // the shared parent is asked to lay out again.
                        mLayoutActionBar.getParent().requestLayout();
                        marginView.invalidate();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Coming to rest starts a preview and a touch scroll removes it; a fling changes
                // nothing here.
                if (scrollState == SCROLL_STATE_IDLE) {
                    identifyPreview(currentResponse);
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    cleanPreview();
                }
            }
        });

        // Built here so getUserVellos always has a callback; onResume runs after onStart, so a
        // feed request from it finds this set.
        getMyFeedCallback = new ApiCallback() {
            @Override
            public <T> void success(T genericResponse) {
                UserGreetsResponse response = (UserGreetsResponse) genericResponse;
                // A feed whose activity is gone before the reply (the user left the app) has
                // nowhere to show it.
                if (!isAdded())
                    return;
                // Both the swipe spinner and the first-load dialog are closed, whichever one
                // started the request.
                ref.setRefreshing(false);
                if (mDialog != null) mDialog.dismiss();
                mDialog = null;
                dataLoaded = true;
                HashMap<String, Greet> greetsMap = new HashMap<String, Greet>();
                // Each greet's update time starts at its creation time and is then moved by its
                // revellos and actions.
                for (Greet g : response.data.greets) {
                    g.setTimeUpdated(g.getTimeCreated());
                    // Keyed by id, so a greet id that appears twice keeps only its last greet.
                    greetsMap.put(g.getId(), g);
                }

                // Revellos and actions move a greet's update time forward
                for (UserGreetsResponse.Data.Revello revello : response.data.revellos) {
                    greetsMap.get(revello.greet_id).setTimeUpdated(revello.time);
                }

                // Actions run after revellos, and within each array the last entry for a greet
                // wins, so its final time is the last action's time if it has any.
                for (UserGreetsResponse.Data.Action action : response.data.actions) {
                    greetsMap.get(action.greet_id).setTimeUpdated(action.time);
                }

                // The array is rebuilt from the map, whose order is unspecified; the sort below
                // fixes the final order using Greet's own ordering.
                response.data.greets = new Greet[greetsMap.size()];
                int i = 0;
                for (Greet g : greetsMap.values()) {
                    response.data.greets[i++] = g;
                }

                Arrays.sort(response.data.greets);

                // The adapter and currentResponse share this array, so list rows and greet indices
                // line up for thumbnails and previews.
                userVelloRowAdapter = new BrowseAdapter(getActivity(), response.data.greets);
                lvVellos.animate().alpha(1f).setDuration(500).start();
                lvVellos.setAdapter(userVelloRowAdapter);

                // Stored only after the adapter is set, so the scroll listener starts thumbnail
                // loads only once there are rows to fill.
                currentResponse = response;
                loadBitmapsTask();
            }

            @Override
            public <T> void failure(T genericResponse) {
                UserGreetsResponse response = (UserGreetsResponse) genericResponse;
                L.d("load feed failed: " + response.statusmsg);
                L.usertoast("Unable to load feed.");
                ref.setRefreshing(false);
                if (mDialog != null) mDialog.dismiss();
                mDialog = null;
                // The list fades back in on failure too, still showing whatever adapter it had
                // before.
                lvVellos.animate().alpha(1f).setDuration(500).start();
            }
        };
    }

    /**
     * The fully scrolled state: bar at 40dp, start panel and camera area collapsed, and only the
     * small camera image showing.
     */
    private void setMinimizedPosture() {
        mLPActionBar.height = Helper.dipToPixels(getActivity(), ACTIONBAR_MIN_HEIGHT);
        mLPStartVello.height = 0;
        mLPCameraIcon.height = 0;
        mLayoutActionBar.getParent().requestLayout();
        mImgCamera.setAlpha(1f);
        mLayoutCameraIcon.setAlpha(0f);
    }

    /**
     * Fades the list out until the reply, posts the friend ids as JSON with the access token to
     * "getmyfeed", and passes the reply to getMyFeedCallback. A dialog is shown only if none is
     * open.
     */
    private void getUserVellos() {
        lvVellos.animate().alpha(0f).setDuration(500).start();
        if (mDialog == null) showProgressDialog();
        BaseActivity.ApiCall(
                "getmyfeed",
                getMyFeedCallback,
                new UserGreetsResponse(),
                UserGreetsResponse.class,
                JalroTra.getAccessToken(),
                new Gson().toJson(FriendsHandler.getVelloaccountids())
        );
    }

    /**
     * List position of the row holding the preview player; -1 means no preview has been placed
     * yet.
     */
    private int playerIndex = -1;
    private VideoClipsPlayer player = null;


    /**
     * Finds the row tagged with playerIndex and removes the child tagged "player" from its preview
     * frame. playerIndex keeps its value, but the null player makes the next requestPreview build
     * a new one.
     */
    private void cleanPreview() {
        if (playerIndex != -1 && player != null) {
            L.d("Cleaning");
            FrameLayout v_cont = (FrameLayout) lvVellos.findViewWithTag(playerIndex).findViewById(R.id.vello_list_item).findViewById(R.id.feed_vello_preview);
            v_cont.removeView(v_cont.findViewWithTag("player"));
        }

        player = null;
    }

    /**
     * Only the first visible row is considered, and it gets a preview only when its top is less
     * than 500 pixels down the list.
     */
    private void identifyPreview(UserGreetsResponse response) {
        // Scrolling can come to rest before the feed has arrived: there is nothing to preview.
        if (response == null)
            return;
        int i = lvVellos.getFirstVisiblePosition();
        Greet g = response.data.greets[i];
        View v = lvVellos.findViewWithTag(i);
        L.d(g.getTitle() + ": " + v.getY());
        if (v.getY() < 500) {
            requestPreview(v, g, i);
        }
    }

    /**
     * A new player is built when there is none or the target row has changed; asking again for the
     * same row with a live player does nothing.
     */
    private void requestPreview(View v, Greet g, int i) {
        L.d("REQUESTING PREVIEW");
        if (player == null || playerIndex != i) {
            L.d("SUCCESS: loading...");
            player = new VideoClipsPlayer(getActivity());
            player.setTag("player");
            player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            SquareFrameLayout video_container = (SquareFrameLayout) v.findViewById(R.id.vello_list_item).findViewById(R.id.feed_vello_preview);
            // Inserted at index 0, so the player sits beneath the frame's other children.
            video_container.addView(player, 0);
            player.setFrame(video_container);
            player.getMedia(g);
            player.setOnTouchListener(player.getTouchListener());
            player.setOnPreparedListener(player.getFeedPlayerPreparedListener());
            player.setOnCompletionListener(player.getCompletionListener());
            playerIndex = i;
        } else {
            L.d("FAILED: nothing...");
        }
    }

    /**
     * Loads rows from three above the first visible to three below the last, clipped to the array:
     * visible 4 to 8 gives 1 to 11, and visible 0 to 2 gives 0 to 5. Only greets without a
     * thumbnail are fetched, and each BitmapLoader receives its greet's index.
     */
    private void loadBitmaps(UserGreetsResponse response) {
        int first = lvVellos.getFirstVisiblePosition() - 3;
        int last = lvVellos.getLastVisiblePosition() + 3;
        for (int i = first; i <= last; i++) {
            if (i >= 0 && i < currentResponse.data.greets.length) {
                String imageUrl = BaseActivity.getServerUrl() + "/greet-asset/getpreviewimage?greetid=" + currentResponse.data.greets[i].getId();
                if (currentResponse.data.greets[i].getThumbnail() == null) {
                    Picasso.with(getActivity()).load(imageUrl).into(new BitmapLoader(i));
                }
            }
        }
    }

    /**
     * The task is kept so that onPause can cancel it.
     */
    private void getFriendsTask() {
        if (BaseActivity.isOnline()) {
            grabFriendsTask = new FriendsHandler(getActivity());
            grabFriendsTask.execute();
        } else {
            L.usertoast("No internet connection.");
        }

    }

    /**
     * Sets gotFriends first, so later resumes go to the feed and never back to fetching friends;
     * when offline it only shows a toast.
     */
    public void loadVellosTask() {
        gotFriends = true;
        if (BaseActivity.isOnline()) {
            getUserVellos();
        } else {
            L.usertoast("No internet connection.");
        }
    }

    private void loadBitmapsTask() {
        if (BaseActivity.isOnline()) {
            loadBitmaps(currentResponse);
        } else {
            L.usertoast("No internet connection.");
        }

    }

    /**
     * The offset is set after show() and moves the top-anchored dialog down by half of the window
     * height plus 33dp; a 1920px window at three pixels per dp gives (1920 + 99) / 2 = 1009.
     */
    public void showProgressDialog() {
        mDialog = new ProgressDialog(getActivity(), R.style.ProgressTheme);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.show();
        mDialog.getWindow().setGravity(Gravity.TOP);


        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.y = (BaseActivity.getWINDOW_HEIGHT() + Helper.dipToPixels(getActivity(), 33)) / 2;
        mDialog.getWindow().setAttributes(params);
    }

    /**
     * Lets outside code mark whether the list still needs its spacer header.
     */
    public void setViewAdded(boolean is) {
        mAddedView = is;
    }

    public UserGreetsResponse getCurrentResponse() {
        return currentResponse;
    }

    public BrowseAdapter getUserVelloRowAdapter() {
        return userVelloRowAdapter;
    }


    public void toggleMenuClose() {
        L.d("closing menu");
        mImgMenu.animate().translationX(0).setDuration(150).start();
    }

    /**
     * Slides the menu icon 8dp to the left over 150ms; toggleMenuClose returns it to 0.
     */
    public void toggleMenuOpen() {


        L.d("opening menu");
        mImgMenu.animate().translationX(Helper.dipToPixels(getActivity(), -8)).setDuration(150).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview's player view leaves its row too, so a resume does not add a second one.
        cleanPreview();
        player = null;
        // Cached images and the greets' thumbnails are dropped; loadBitmaps refetches any greet
        // whose thumbnail is null.
        PicassoTools.clearCache(Picasso.with(getActivity()));
        BaseActivity.getInstance().stopAll();
        if (grabFriendsTask != null) {
            grabFriendsTask.cancel(true);
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (currentResponse != null)
            for (Greet greet : currentResponse.data.greets) {
                if (greet.getThumbnail() != null) {
                    greet.setThumbnail(null);
                }
            }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Back from the back stack the fragment gets a new view: its list needs the header, the
        // scroll listener's views and the feed again.
        setViewAdded(false);
        mTopView = null;
        mLPActionBar = null;
        dataLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the recording directory each time the feed comes back into view, without
        // recursing into subfolders.
        Helper.DeleteNonRecursive(new File(Helper.getRecordingDirectory()));
        if (gotFriends) {
            L.d("Already got friends...............");
        }

        // One step per resume, in order: friends first, then the feed, then thumbnails for a feed
        // that is already loaded.
        if (!gotFriends) getFriendsTask();
        else if (!dataLoaded) loadVellosTask();
        else if (!bitmapsLoaded && dataLoaded) loadBitmapsTask();

    }


    /**
     * Each call replaces the static instance, so currentInstance() returns the fragment created
     * most recently, whether or not it is still shown.
     */
    static UserVellosFragment newInstance() {
        UserVellosFragment f = new UserVellosFragment();
        currentInstance = f;
        return f;
    }

    public static UserVellosFragment currentInstance() {
        return currentInstance;
    }


    /**
     * A swipe reloads the whole feed; the callback stops the spinner on success or failure.
     */
    @Override
    public void onRefresh() {
        loadVellosTask();
    }
}
