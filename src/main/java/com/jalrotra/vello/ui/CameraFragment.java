/*
 * Runs the hold-to-record camera screen. It builds its controls in code, and on each resume it
 * creates a fresh CameraView whose load callback starts a VelloRecordingSession writing to a file
 * numbered by recordingSessionNumber. Pressing the bottom panel opens a clip and releasing it
 * closes it, while a handler loop polling every 20 ms moves the progress bar and closes the clip
 * once the soft limit is passed. On the first session, onStart asks the server for a greet or
 * contribution id, and its callbacks add a Contribution to the greet. finishSession copies the
 * session's clip markers into that contribution and hands the greet to a new VideoProcessor.
 */
package com.jalrotra.vello.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.Contribution;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.model.Preferences;
import com.jalrotra.vello.model.VelloRecordingSession;
import com.jalrotra.vello.util.Helper;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.VideoProcessor;
import com.jalrotra.vello.util.networking.response.GreetResponse;
import com.jalrotra.vello.widget.CameraView;
import com.jalrotra.vello.widget.CustomFontTextView;
import com.jalrotra.vello.widget.FractionSupportRelativeLayout;

public class CameraFragment extends BaseFragment implements CameraView.CameraLoadListener {
    private CameraView camera;
    private ProgressBar progress;
    private ImageView close;
    private RelativeLayout hold_to_record;
    private CustomFontTextView hold_to_record_text;
    private ImageView flip_cam;
    private ImageView next;

    private LinearLayout cancel_layout;
    private TextView cancel_option;
    private TextView restart_option;

    private LinearLayout processing_layout;


    private RelativeLayout main_view;
    private FractionSupportRelativeLayout layout;

    /**
     * Duration in milliseconds for both the camera fade-out in flipCamera and the fade-in in
     * OnCameraLoaded.
     */
    private final int CAMERA_FADE_DURATION = 1000;
    /**
     * Holds the open clip marker and the finished markers of the current camera session; onPause
     * and finishSession clean it.
     */
    private VelloRecordingSession session = new VelloRecordingSession();
    private Greet greet = new Greet();

    /**
     * Counts camera sessions: onPause adds one, so each resume records to a new file and clip
     * index. It is 0 only until the first pause, and that is what limits the id request in onStart
     * to the first start.
     */
    private int recordingSessionNumber = 0;
    private int TOTAL_SESSIONS = 0;
    /**
     * Set by the first press; until then the next arrow only shows a toast.
     */
    private boolean began = false;
    /**
     * Set by finishSession; once true the polling runnable no longer reposts itself.
     */
    private boolean finished = false;
    /**
     * Passed to every new CameraView; flipCamera toggles it before the view is rebuilt.
     */
    private boolean front = false;

    //currentInstance and keys
    public static final String CANCEL_RECORDING_KEY = "CANCEL_RECORDING";
    public static final String RESTART_RECORDING_KEY = "RESTART_RECORDING";
    /**
     * Set on every onResume and read through getCurrentInstance, so it refers to the last resumed
     * fragment.
     */
    public static CameraFragment currentInstance;

    //task to update progress bar
    private Runnable updateRunnable;
    /**
     * Delay between progress polls in milliseconds, as postDelayed takes it.
     */
    private int step = 20;
    private Handler updateHandler = new Handler();

    private ApiCallback createGreetCallback = null;
    private ApiCallback createContributionCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        //get the master container
        FrameLayout c = (FrameLayout) getActivity().findViewById(R.id.container);

        // The views built below are not attached here. populateLayout adds them to main_view on
        // each resume, and the CameraView made here is replaced in onResume.
        layout = (FractionSupportRelativeLayout) inflater.inflate(R.layout.fragment_camera, container, false);

        //grab reference to each of the layouts
        main_view = (RelativeLayout) layout.findViewById(R.id.fragment_camera);
        cancel_layout = (LinearLayout) layout.findViewById(R.id.cancel_options);
        processing_layout = (LinearLayout) layout.findViewById(R.id.light_fade_overlay);

        camera = new CameraView(getActivity(), front, this);
        progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        close = new ImageView(getActivity());
        next = new ImageView(getActivity());
        hold_to_record = new RelativeLayout(getActivity());
        flip_cam = new ImageView(getActivity());

        //customize progress bar
        int progressbarheight = Helper.dipToPixels(getActivity(), 40.0f);
        progress.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, progressbarheight));
        // Progress uses the same units as the session's clip durations, so a full bar means the
        // soft limit is reached.
        progress.setMax(VelloRecordingSession.SOFT_RECORDING_LIMIT);
        progress.setIndeterminate(false);
        progress.setProgress(1);
        progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
        progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));

        //customize close button for wizard
        RelativeLayout.LayoutParams close_params = new RelativeLayout.LayoutParams(Helper.dipToPixels(getActivity(), 40.0f), Helper.dipToPixels(getActivity(), 40.0f));
        close.setLayoutParams(close_params);
        close.setPadding(5, 5, 5, 5);
        close.setImageDrawable(getResources().getDrawable(R.drawable.icon_cancel));
        close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
            {
				// The close button only shows the cancel/restart overlay; CloseScreenListener
				// handles the choice made there.
				BaseActivity.getInstance().fadeScreen(cancel_layout, true);
			}
		});

        //customize next button
        RelativeLayout.LayoutParams next_params = new RelativeLayout.LayoutParams(Helper.dipToPixels(getActivity(), 40.0f), Helper.dipToPixels(getActivity(), 40.0f));
        next_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        next.setLayoutParams(next_params);
        next.setPadding(10, 10, 10, 10);
        next.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_grey));
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (began)
                    finishSession();
                else
                    L.usertoast("Hold to start recording!");
            }
        });

        // The panel gets the height left over after a band as tall as the container is wide and
        // the progress bar. With a 1080×1920 container and a 120 px bar it is 1920 − (1080 + 120)
        // = 720 px. The container must already be laid out, since before layout both sizes read 0.
        int height = c.getHeight() - (c.getWidth() + progressbarheight);

        L.d("Container height: " + c.getHeight());
        L.d("Hold to record height: " + height);
        L.d("Space allotted to others... " + progress.getHeight()*2 + c.getWidth());


        //customize hold to record panel
        RelativeLayout.LayoutParams hold_to_record_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // This id lets flip_cam be positioned ABOVE the panel in its layout rules.
        hold_to_record.setId(1);
        hold_to_record_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        hold_to_record.setGravity(Gravity.CENTER);
        hold_to_record.setBackgroundColor(Color.WHITE);
        hold_to_record.setLayoutParams(hold_to_record_params);

        hold_to_record_text= new CustomFontTextView(getActivity());
        hold_to_record_text.setText("HOLD TO RECORD");
        hold_to_record_text.setTextSize(22);

        hold_to_record.addView(hold_to_record_text);
        // Both the press and the release on this panel drive clip start and stop through
        // TouchRecordListener.
        hold_to_record.setOnTouchListener(new TouchRecordListener());

        //flip camera
        RelativeLayout.LayoutParams flip_params = new RelativeLayout.LayoutParams(Helper.dipToPixels(getActivity(), 40.0f), Helper.dipToPixels(getActivity(), 40.0f));
        flip_params.addRule(RelativeLayout.ABOVE, hold_to_record.getId());
        flip_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        flip_cam.setLayoutParams(flip_params);
        flip_cam.setPadding(5, 5, 5, 5);
        flip_cam.setImageDrawable(getResources().getDrawable(R.drawable.switch_camera));
        flip_cam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Taps are ignored unless the session reports that it is recording.
                if (session.isRecording()) {
                    flipCamera();
                }
            }
		});

        return layout;
    }

    private void populateLayout() {
        // Clearing first matters because the same child instances are added again on every resume,
        // and adding a view that still has a parent throws.
        main_view.removeAllViews();
        // The new camera starts invisible and OnCameraLoaded fades it in.
        camera.setAlpha(0f);

        // Children added later draw on top, so the close, next and flip buttons sit over the
        // camera.
        main_view.addView(progress);
        main_view.addView(camera);
        main_view.addView(hold_to_record);
        main_view.addView(close);
        main_view.addView(next);
        main_view.addView(flip_cam);

        //add options to go back when inside cancel options
        cancel_option = (TextView) cancel_layout.findViewById(R.id.cancel_option);
        restart_option = (TextView) cancel_layout.findViewById(R.id.restart_option);

        cancel_option.setOnClickListener(new CloseScreenListener(CANCEL_RECORDING_KEY));
        restart_option.setOnClickListener(new CloseScreenListener(RESTART_RECORDING_KEY));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The callbacks are rebuilt on each start; success stores the server ids on the greet that
        // finishSession later reads.
        createGreetCallback = new ApiCallback() {
            public <T> void success(T genericResponse) {
                GreetResponse response = (GreetResponse)genericResponse;

                // Save current context to the application
                // data now that creategreet call is successful

                greet.setId(response.greetid);
                // The contribution added here is the one that finishSession fetches with
                // getLatestContribution, and its id also names its folder.
                Contribution c = new Contribution(response.contributionid);
                c.setOriginatorName(Preferences.name);
                greet.addContribution(c);

                Helper.createContributionFolder(response.contributionid);
            }
            public <T> void failure(T genericResponse) {
                GreetResponse response = (GreetResponse)genericResponse;
                L.d("create greet failed: " + response.statusmsg);
            }
        };

        createContributionCallback = new ApiCallback() {
            public <T> void success(T genericResponse) {
                GreetResponse response = (GreetResponse)genericResponse;

                Contribution c = new Contribution(response.contributionid);
                c.setOriginatorName(Preferences.name);
                greet.addContribution(c);

                Helper.createContributionFolder(response.contributionid);
            }
            public <T> void failure(T genericResponse) {
                GreetResponse response = (GreetResponse)genericResponse;
                L.d("create contribution failed: " + response.statusmsg);
            }
        };

        //call API to get IDs
        if (recordingSessionNumber == 0)
        {
            // The arguments must carry an "action" string: "create" starts a new greet stamped
            // with the user's name, id and time, while "add" requests a contribution for the
            // existing greet.
            if (getArguments().getString("action").equals("create"))
            {
                greet.setOriginatorName(Preferences.name);
                greet.setOriginatorId(Preferences.userid);
                greet.setTimeCreated(String.valueOf(System.currentTimeMillis()));
                BaseActivity.ApiCall("creategreet", createGreetCallback, new GreetResponse(),
                        GreetResponse.class, JalroTra.getAccessToken(), "1");
            }

            if (getArguments().getString("action").equals("add"))
            {
                // Uses the id of the greet that was passed to newInstance.
                BaseActivity.ApiCall("createcontribution", createContributionCallback, new GreetResponse(),
                        GreetResponse.class, JalroTra.getAccessToken(), greet.getId(), "1");
            }
        }
    }

    private void flipCamera()
    {
        // Calling onPause directly adds one to the session number and cleans the session, so the
        // flipped camera records to a new file. onResume runs after the fade and builds a
        // CameraView with the new facing.
        front = !front;
        this.onPause();

        camera.animate().alpha(0f).setDuration(CAMERA_FADE_DURATION).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator arg0) {}
            @Override public void onAnimationEnd(Animator arg0) {CameraFragment.this.onResume();}
            @Override public void onAnimationRepeat(Animator arg0) {}
            @Override public void onAnimationStart(Animator arg0) {}
        });
    }

    private void updateProgress() {

        if (session.getCurrentMarker() != null) {
            // The next poll is scheduled before the work and only while a clip is open; with no
            // open marker, the chain ends here.
            updateHandler.postDelayed(updateRunnable, step);
            // Shown progress is the finished clips plus the open one. For example, 6000 already
            // recorded and 2500 in the current clip gives 8500.
            int duration = session.getCurrentMarker().getDuration() + session.getDuration();
            progress.setProgress(duration);

            //10000 is maximum recording
            if (duration > VelloRecordingSession.SOFT_RECORDING_LIMIT && hold_to_record_text.isEnabled())
                invokeFinishClip();
        }
    }

    private class TouchRecordListener implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent evt) {

            if (evt.getAction() == MotionEvent.ACTION_DOWN)
                invokeStartClip();
            if(evt.getAction() == MotionEvent.ACTION_UP)
                invokeFinishClip();

            // Consuming ACTION_DOWN is what makes the panel receive the matching ACTION_UP.
            return true;
        }
    }

    /**
     * Each press replaces updateRunnable. The runnable keeps polling while not finished, even
     * between clips, and stops once finishSession sets finished or the screen is destroyed.
     */
    private void invokeStartClip()
    {
        began = true;
        // The clip is tagged with the current session number, which also numbers the recording
        // file.
        session.createClip(recordingSessionNumber);
        hold_to_record_text.setText("RECORDING");
        hold_to_record_text.setTextColor(getResources().getColor(R.color.recordingred));

        //update progress bar
        updateRunnable = new Runnable() {

            @Override
            public void run() {
                if (!finished && session.isRecording()) {
                    updateProgress();
                }
                else if (!finished && !session.isRecording())
                {
                    updateHandler.postDelayed(updateRunnable, step);
                }
            }
        };

        // Running it once at once starts the poll chain for this clip.
        updateRunnable.run();
    }

    private void invokeFinishClip()
    {
        // The label is reset even when no clip is open.
        hold_to_record_text.setText("HOLD TO RECORD");
        hold_to_record_text.setTextColor(getResources().getColor(R.color.velloblue));

        // Only an open clip is closed, so a release with no open clip just resets the label.
        if (session.getCurrentMarker() != null)
        {
            session.finishClip();

            // Past the soft limit the whole session ends without the user pressing next.
            if (session.getDuration() > VelloRecordingSession.SOFT_RECORDING_LIMIT)
                finishSession();
        }
    }

    @SuppressLint("NewApi")
	public void finishSession()
    {
        // When offline nothing changes, so the user can press next again later.
        if (BaseActivity.isOnline()) {
            L.d("STOPPED RECORDING");
            finished = true;
            //begin showing processing layout
            BaseActivity.getInstance().fadeScreen(processing_layout, true);

            // Keeps the final session count, read through getTOTAL_SESSIONS; it stays 0 until the
            // session is finished.
            TOTAL_SESSIONS = recordingSessionNumber;
            // The bar is shown full whatever the recorded length was.
            progress.setProgress(VelloRecordingSession.SOFT_RECORDING_LIMIT);

            //read session's clip markers into newly generated contribution
            //which was created after the call to creategreetapi
            greet.getLatestContribution().addClipMarkers(session.getClipMarkers());
            // Cleaning comes after the markers are copied, because it clears the session that
            // holds them.
            session.clean();

            new VideoProcessor(greet);

            updateRunnable = null;
            finished = true;
        } else {
            L.usertoast("No internet connection.");
        }
    }

    private class CloseScreenListener implements View.OnClickListener
    {
        private String key;

        public CloseScreenListener(String key) {
            this.key = key;
        }

        public void onClick(View v)
        {
            //fade out and pass along the key
            BaseActivity.getInstance().fadeScreen(cancel_layout, false, key);
        }
    }

    @Override
    public void onPause()
    {
        // Each pause, including the one flipCamera calls, ends the camera session, and the next
        // resume starts a new numbered one.
        super.onPause();

        //increment recording number and new camera once resumed
        recordingSessionNumber++;

        //stop recording
        session.clean();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A camera left before finishing stops the progress polling, which reposts itself.
        updateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        //start recording when camera component loaded

        currentInstance = this;
        // A new CameraView is made on each resume because the previous one was ended in onPause;
        // its load callback starts recording.
        camera = new CameraView(getActivity(), front, this);
        // The 40 dp offset matches the progress bar height, so the preview sits just below the
        // bar.
        camera.setY(Helper.dipToPixels(getActivity(), 40.0f));
        populateLayout();
    }

    public static CameraFragment newInstance(Bundle b, Greet greet) {
        CameraFragment f = new CameraFragment();
        f.setArguments(b);
        // The greet is set before onStart runs, which both the "add" request and the success
        // callbacks depend on.
        f.greet = greet;
        f.greet.printBuildStatus();

        // Only a greet with no creation time gets the current time stamped on it.
        if (greet.getTimeCreated() == null) {
            greet.setTimeCreated(String.valueOf(System.currentTimeMillis()));
        }

        return f;
    }

    public static CameraFragment getCurrentInstance() {
            return currentInstance;
    }

    public int getRecordingSessionNumber() {
        return this.recordingSessionNumber;
    }

    public void setRecordingSessionNumber(int n) {
        this.recordingSessionNumber = n;
    }

    public int getTOTAL_SESSIONS() {
        return this.TOTAL_SESSIONS;
    }

    public Greet getGreet() {
        return greet;
    }

    @Override
    public void OnCameraLoaded() {
        L.d("Camera loaded. Recording in 1...");

        //start recording session
        String path = Helper.getRecordingFile(greet, recordingSessionNumber).getAbsolutePath();
        session.init(camera, path);
        session.beginRecording();

        //show the new view
        camera.animate().alpha(1f).setDuration(CAMERA_FADE_DURATION).start();
    }
}
