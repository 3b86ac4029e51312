/*
 * Plays the just-recorded clips of a greet's latest contribution as one looping playlist while
 * uploading them to the server. Creating the fragment starts a chain of API calls: create a
 * package, upload a cropped thumbnail, upload every trimmed clip, then mark the package ready.
 * Tapping the done button supplies the title and moves to the next screen. The contribution is
 * completed only after both the clip branch and the title branch have finished, which the
 * clipsUploaded and titleUploaded flags track. Whether a title is required, uploaded or shown
 * read-only depends on the "action" argument of CameraFragment's current instance.
 */
package com.jalrotra.vello.ui;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.ClipMarker;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.GreetResponse;

import java.io.File;
import java.util.ArrayList;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Playback and upload state live in instance fields shared by the anonymous listeners and
 * callbacks below, so each callback reads the values current when it fires, not when it was
 * created.
 */
public class VideoReviewFragment extends BaseFragment {

    /**
     * Set in onResume and read through getCurrentInstance; nothing here clears it, so it keeps
     * pointing at the last resumed fragment after that fragment is paused.
     */
    private static VideoReviewFragment currentInstance;
    private Greet greet;

    private VideoView mVideo;
    private ImageView mImgOverlay;

    /**
     * Holds "output" until createPackageCallback replaces it with the id from the createpkg
     * response; every clip upload and the readypackage call then send it.
     */
    String packageId = "output";

    private EditText enterTitle;

    private String title = "";

    /**
     * Copy of the latest contribution's clip markers, rebuilt in onStart; its size is the number
     * of clips the playback loop cycles through.
     */
    private ArrayList<ClipMarker> mClipMarkers = null;

    /**
     * 1-based number of the trimmed clip loaded in the VideoView; the completion listener advances
     * it and wraps it back to 1.
     */
    private int clipIndex = 1;
    private int sessionIndex = 0;

    /**
     * Square thumbnail built once in onCreate; it is written to disk only after the package has
     * been created.
     */
    private Bitmap thumb = null;

    // API Callbacks
    private ApiCallback completeContributionCallback = null;
    private ApiCallback readyPackageCallback = null;
    private ApiCallback uploadTitleCallback = null;
    private ApiCallback uploadClipCallback = null;
    private ApiCallback uploadImageCallback = null;
    private ApiCallback createPackageCallback = null;

    /**
     * Join flags for the two upload branches: each branch sets its own flag and calls
     * completecontribution only if it finds the other flag already set.
     */
    private boolean clipsUploaded = false;
    /**
     * Successful clip uploads for the current package; failed uploads are not counted.
     */
    private int numberOfClipsUploaded = 0;
    private boolean titleUploaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_video_review, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance() puts greet in the arguments, so a recreated fragment has it too. The
        // thumbnail comes from clip 1 of the latest contribution and is cropped to 480x480. It is
        // built before the recording directory is cleared.
        greet = getArguments().getParcelable("greet");
        thumb = ThumbnailUtils.createVideoThumbnail(Helper.getTrimmedFile(1, greet.getLatestContributionId()).getAbsolutePath(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        thumb = ThumbnailUtils.extractThumbnail(thumb, 480, 480);
        Helper.DeleteNonRecursive(new File(Helper.getRecordingDirectory()));

        // Callbacks must exist before upload() runs, because createPackageCallback is passed into
        // the createpkg call and would still be null otherwise.
        initCallbacks();
        upload(greet);
    }

    /**
     * Wires the player and buttons each time the fragment starts, reading the session count and
     * the action from CameraFragment's current instance.
     */
    @Override
    public void onStart() {
        super.onStart();

        mVideo = (VideoView) getView().findViewById(R.id.videoView);
        // Make the recording readable by the player
        for (int i = 0; i <= CameraFragment.getCurrentInstance().getTOTAL_SESSIONS(); i++) {
            Helper.getRecordingFile(greet, i).setReadable(true,false);
        }
        // Markers come from the last entry of the contributions list, so the playlist length
        // follows that contribution's clip count.
        mClipMarkers = new ArrayList<ClipMarker>();
        for (ClipMarker mClipMarker : greet.getContributionsAL().get(greet.getContributionsAL().size() - 1).getClipMarkers()) {
            mClipMarkers.add(mClipMarker);
        }

        enterTitle = (EditText) getView().findViewById(R.id.enter_title);

        mVideo.setVideoPath(Helper.getTrimmedFile(clipIndex, greet.getLatestContributionId()).getAbsolutePath());
        Log.d("First", "Clip Index: " + clipIndex + " Total Clips: " + mClipMarkers.size());

        // Logs the error codes and the state of the current session's recording file. Returning
        // false leaves the error unhandled, which under the MediaPlayer contract makes the
        // completion listener run, so a clip that fails to play is skipped like one that finished.
        mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                L.d("The error: " + what + ":" + extra);

                File f = Helper.getRecordingFile(greet, CameraFragment.getCurrentInstance().getRecordingSessionNumber());
                L.d("File exists? " + f.exists() + ":" + f.length() + ":" + f.canRead());

                return false;
            }
        });

        mImgOverlay = (ImageView) getView().findViewById(R.id.img_overlay);
        // Tapping the overlay toggles playback: pausing shows the overlay again, starting hides
        // it.
        mImgOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mVideo.isPlaying()) {
                    mVideo.pause();
                    v.setVisibility(View.VISIBLE);
                } else {
                    mVideo.start();
                    v.setVisibility(View.GONE);
                }
            }
        });

        mVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mVideo.isPlaying()) {
                    mVideo.pause();
                    mImgOverlay.setVisibility(View.VISIBLE);
                } else {
                    mVideo.start();
                    mImgOverlay.setVisibility(View.GONE);
                }
                // Returning false leaves the touch event unconsumed after the same toggle the
                // overlay performs.
                return false;
            }
        });

        ImageView finished = (ImageView) getView().findViewById(R.id.img_done);
        finished.bringToFront();
        finished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is read at the moment of the tap, so later edits are not used.
                title = enterTitle.getText().toString();

                // Only create mode rejects an empty title, and it does so before the network
                // check; in add mode the field was filled from the greet and locked in onStart, so
                // whatever it holds passes.
                if (title.equals("") && CameraFragment.getCurrentInstance().getArguments().getString("action").equalsIgnoreCase("create")) {
                    L.usertoast("Title your Vello!");
                } else if (BaseActivity.isOnline()) {
                    // addTitle runs before navigation, so the title branch is already under way
                    // when the next fragment is added.
                    mVideo.stopPlayback();
                    addTitle();

                    // Create mode goes to PublishFragment and add mode to ExistingVelloFragment;
                    // any other action value adds no fragment, though addTitle has already run.
                    if (CameraFragment.getCurrentInstance().getArguments().getString("action").equalsIgnoreCase("create")) {
                        BaseActivity.getInstance().addFragment(PublishFragment.newInstance(greet), "slideInNew");
                    } else if (CameraFragment.getCurrentInstance().getArguments().getString("action").equalsIgnoreCase("add")) {
                        BaseActivity.getInstance().addFragment(ExistingVelloFragment.newInstance(greet, ExistingVelloFragment.CREATION_ORIGIN), "slideInNew");
                    }
                } else {
                    L.usertoast("No internet connection.");
                }

            }
        });

        // Steps through clips 1..N in order. With N = 3: clip 1 ends, clipIndex 2 falls to the
        // last branch and plays; clip 2 ends, 3 equals the size and plays; clip 3 ends, 4 exceeds
        // the size, so clip 1 is loaded but not started and the overlay waits for a tap.
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                clipIndex++;
                if (clipIndex == mClipMarkers.size()) {
                    mVideo.setVideoPath(Helper.getTrimmedFile(clipIndex, greet.getLatestContributionId()).getAbsolutePath());
                    mVideo.start();

                } else if (clipIndex > mClipMarkers.size()) {
                    clipIndex = 1;
                    mVideo.setVideoPath(Helper.getTrimmedFile(clipIndex, greet.getLatestContributionId()).getAbsolutePath());
                    mImgOverlay.setVisibility(View.VISIBLE);

                } else {
                    mVideo.setVideoPath(Helper.getTrimmedFile(clipIndex, greet.getLatestContributionId()).getAbsolutePath());
                    mVideo.start();

                }
            }
        });

        mVideo.start();
        // In add mode the existing title is shown and removing the key listener stops typing into
        // the field.
        if (CameraFragment.getCurrentInstance().getArguments().getString("action").equalsIgnoreCase("add")) {
            enterTitle.setText(greet.getTitle());
            enterTitle.setKeyListener(null);
        }
    }

    /**
     * First step of the upload chain; createPackageCallback continues with the image upload. The
     * greet parameter only supplies the contribution id.
     */
    public void upload(Greet greet) {
        BaseActivity.ApiCall("createpkg", createPackageCallback, new GreetResponse(), GreetResponse.class, JalroTra.getAccessToken(), greet.getLatestContributionId());
    }

    /**
     * Stores the title on the greet and shows the uploading screen. In add mode no title request
     * is sent: titleUploaded is set directly and the contribution is completed at once if the
     * clips are ready, otherwise readyPackageCallback completes it later. In create mode the title
     * goes to the server first and uploadTitleCallback does the join.
     */
    private void addTitle() {
        BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_uploading), true);
        greet.setTitle(title);
        if (CameraFragment.getCurrentInstance().getArguments().getString("action").equalsIgnoreCase("add")) {
            titleUploaded = true;

            if (clipsUploaded) {
                BaseActivity.ApiCall("completecontribution", completeContributionCallback, new GreetResponse(), GreetResponse.class, JalroTra.getAccessToken(), greet.getLatestContributionId());
            } else {
                L.d("Waiting for clips to upload to proceed...");
            }
        } else {
            // uploadtitle is keyed by the greet id, while the package and completion calls use the
            // latest contribution id.
            BaseActivity.ApiCall("uploadtitle", uploadTitleCallback, new GreetResponse(), GreetResponse.class, JalroTra.getAccessToken(), greet.getId(), title);
        }
    }

    /**
     * Each failure handler logs the server status message and shows the same toast; none retries
     * or calls the next step, so a failed step ends the chain there.
     */
    private void initCallbacks() {
        // Final step: the share URL from the completecontribution response is stored on the greet.
        completeContributionCallback = new ApiCallback() {
            @Override
            public <T> void success(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("CONTRIBUTION COMPLETE COMPLETE!");
                greet.setShareUrl(response.data.getShareurl());
            }

            @Override
            public <T> void failure(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("complete contribution failed: " + response.statusmsg);
                L.usertoast("Unable to upload Vello.");
            }
        };


        readyPackageCallback = new ApiCallback() {
            @Override
            public <T> void success(T object) {
                // The clips count as uploaded once their package is ready. Only the second of the
                // two branches to finish proceeds. Clearing the flag first keeps this path from
                // completing the contribution again.
                clipsUploaded = true;
                if (titleUploaded) {
                    titleUploaded = false;
                    L.d("Flow from clip upload. Title uploaded? " + titleUploaded);
                    BaseActivity.ApiCall("completecontribution", completeContributionCallback, new GreetResponse(), GreetResponse.class, JalroTra.getAccessToken(), greet.getLatestContributionId());
                } else {
                    L.d("Waiting for title upload to proceed.");
                }
            }

            @Override
            public <T> void failure(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("ready package failed: " + response.statusmsg);
                L.usertoast("Unable to upload Vello.");
            }
        };

        uploadTitleCallback = new ApiCallback() {
            @Override
            public <T> void success(T object) {
                L.d("TITLE UPLOADED SUCCESSFULLY.");

                titleUploaded = true;
                if (clipsUploaded) {
                    L.d("Clips are uploaded. TITLE->COMPLETE");
                    // Consumes the clips flag before completing, as readyPackageCallback consumes
                    // the title flag on its side.
                    clipsUploaded = false;
                    BaseActivity.ApiCall("completecontribution", completeContributionCallback, new GreetResponse(), GreetResponse.class, JalroTra.getAccessToken(), greet.getLatestContributionId());
                } else {
                    L.d("Waiting for clips to upload to proceed...");
                }
            }

            @Override
            public <T> void failure(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("title upload failed: " + response.statusmsg);
                L.usertoast("Unable to upload Vello.");
            }
        };

        // Runs once per successful clip upload. The total is the clip-marker count of the last
        // contribution; with 3 clips the third success makes the count 3, resets it to 0 and calls
        // readypackage with the stored packageId. If any clip fails, the count never reaches the
        // total and readypackage is not called.
        uploadClipCallback = new ApiCallback() {
            @Override
            public <T> void success(T object) {

                numberOfClipsUploaded++;
                L.d("Clip#:X Upload callback SUCCESS: " + numberOfClipsUploaded + " of " + greet.getContributionsAL().get(greet.getContributionsAL().size() - 1).getClipMarkers().size());

                if ((numberOfClipsUploaded >= greet.getContributionsAL().get(greet.getContributionsAL().size() - 1).getClipMarkers().size())) {
                    L.d("All clips have been uploaded.");

                    numberOfClipsUploaded = 0;
                    BaseActivity.ApiCall("readypackage", readyPackageCallback, new GreetResponse(), GreetResponse.class, JalroTra.getAccessToken(), packageId);
                }
            }

            @Override
            public <T> void failure(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("clip upload failed: " + response.statusmsg);
                L.usertoast("Unable to upload Vello.");
            }
        };

        // A status other than "100" is only logged; the clip uploads start either way.
        uploadImageCallback = new ApiCallback() {
            @Override
            public <T> void success(T object) {
                GreetResponse response = (GreetResponse) object;
                if (response.status.equals("100")) {
                    L.d("preview image uploaded");
                } else {
                    L.d("image upload return status: " +
                            response.statusmsg);
                }


                L.d("Uploading clip to package: " + packageId);
                // Clips are numbered from 1 to match the trimmed files and the clip-number field,
                // while the front-camera flag ("1" or "0") comes from marker i - 1 of
                // getLatestContribution(). Each upload sends the mp4 file, packageId, the access
                // token, the clip number and that flag.
                for (int i = 1; i <= greet.getContributionsAL().get(greet.getContributionsAL().size() - 1).getClipMarkers().size(); i++) {
                    BaseActivity.ApiCall("uploadclip", uploadClipCallback, new GreetResponse(), GreetResponse.class, new TypedFile("video/mp4", new File(Helper.getTrimmedFile(i, greet.getLatestContributionId()).getAbsolutePath())), new TypedString(packageId), new TypedString(JalroTra.getAccessToken()), new TypedString(String.valueOf(i)), new TypedString(greet.getLatestContribution().getClipMarkers().get(i - 1).isFrontCamera() ? "1" : "0"));
                }

            }

            @Override
            public <T> void failure(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("image upload failed: " + response.statusmsg);
                L.usertoast("Unable to upload Vello.");
            }
        };


        createPackageCallback = new ApiCallback() {
            @Override
            public <T> void success(T object) {
                GreetResponse response = (GreetResponse) object;
                // Stored first because the clip uploads and readypackage read packageId later.
                packageId = response.packageid;

                Helper.storeImage(thumb, greet.getLatestContributionId(), greet.getLatestContributionId() + ".jpg");

                // The upload reads <contributionId>.jpg from a folder named after the contribution
                // id inside the recording directory, so it relies on storeImage having written the
                // thumbnail to that path.
                TypedFile img = new TypedFile("image/jpeg", new File(Helper.getRecordingDirectory() + greet.getLatestContributionId() + "/" + greet.getLatestContributionId() + ".jpg"));
                BaseActivity.ApiCall("uploadimage", uploadImageCallback, new GreetResponse(), GreetResponse.class, img, new TypedString(greet.getLatestContributionId()), new TypedString(JalroTra.getAccessToken()));
            }

            @Override
            public <T> void failure(T object) {
                GreetResponse response = (GreetResponse) object;
                L.d("create package failed: " + response.statusmsg);
                L.usertoast("Unable to upload Vello.");
            }
        };
    }

    /**
     * onStart rebuilds the list from the greet, so a list set here is replaced at the next start.
     */
    public void setMarkers(ArrayList<ClipMarker> mClipMarkers) {
        this.mClipMarkers = mClipMarkers;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the uploading screen that addTitle shows and stops the player whenever the
        // fragment leaves the foreground.
        BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_uploading), false);
        mVideo.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();

        VideoReviewFragment.setCurrentInstance(this);
        // Publishes this fragment as the current instance and resets the clip counter to the first
        // clip.
        clipIndex = 1;

    }

    public static VideoReviewFragment newInstance(Greet greet) {

        VideoReviewFragment f = new VideoReviewFragment();
        // The field is set directly and the greet is also stored as a parcelable argument;
        // onCreate reads it back from the arguments, overwriting this field.
        f.greet = greet;
        Bundle b = new Bundle();
        b.putParcelable("greet", greet);
        f.setArguments(b);
        return f;
    }

    public static VideoReviewFragment getCurrentInstance() {
        return currentInstance;
    }

    public static void setCurrentInstance(VideoReviewFragment currentInstance) {
        VideoReviewFragment.currentInstance = currentInstance;
    }
}
