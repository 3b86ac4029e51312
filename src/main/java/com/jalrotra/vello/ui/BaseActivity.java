package com.jalrotra.vello.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.R;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.ApplicationData;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.model.Preferences;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.VideoDownloadManager;
import com.jalrotra.vello.util.networking.VelloApi;
import com.jalrotra.vello.util.networking.response.GreetResponse;
import com.jalrotra.vello.util.networking.response.StatusResponse;
import com.jalrotra.vello.widget.NavigationDrawer;
import com.jalrotra.vello.widget.VideoClipsPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The launcher and only activity. Every screen is a fragment in R.id.container; the drawer, the
 * overlays and the calls to the server are handled here.
 */
public class BaseActivity extends FragmentActivity {

	private static BaseActivity currentInstance;
	public static boolean loggedIn = false;

	private static int WINDOW_WIDTH, WINDOW_HEIGHT;
	private static final VideoDownloadManager vdm = new VideoDownloadManager();

	/**
	 * The server setting: this machine unless the vello.server property or setServerUrl says
	 * otherwise.
	 */
	private static String serverUrl = System.getProperty("vello.server", "http://localhost:8080");
	private static VelloApi api;
	private static String apiUrl;
	private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	private static final int FADE_DURATION = 300;

	private NavigationDrawer navDrawer;
	private boolean drawerSignedIn;
	private AuthenticationFragment authFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentInstance = this;
		setContentView(R.layout.activity_main);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		WINDOW_WIDTH = size.x;
		WINDOW_HEIGHT = size.y;

		ApplicationData.getInstance().setSessionPreferences(new Preferences(this));
		loggedIn = isSignedIn();
		syncDrawer();
		navDrawer.getDrawerList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				navDrawer.close();
				if (!drawerSignedIn)
					showStart();
				else if (position == 0)
					showMyVellos();
				else if (position == 1)
					addFragment(ExploreFragment.newInstance(), "slideInNew");
				else
					addFragment(FriendsFragment.newInstance(), "slideInNew");
			}
		});
		findViewById(R.id.layout_menu_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navDrawer.close();
				addFragment(EmailLoginFragment.newInstance(), "slideInNew");
			}
		});
		findViewById(R.id.layout_menu_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		// Recreated (a rotation, a restored process), the fragment manager has brought the screens
		// back: the start screen is added only on a first start.
		if (savedInstanceState != null) {
			authFragment = (AuthenticationFragment) getFragmentManager().findFragmentByTag("auth");
			return;
		}
		authFragment = AuthenticationFragment.newInstance();
		getFragmentManager().beginTransaction()
				.add(R.id.container, PlaceholderFragment.newInstance())
				.add(R.id.container, authFragment, "auth")
				.commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		navDrawer.getToggle().syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button toggles the drawer.
		return navDrawer.getToggle().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The drawer's toggle asks for this on every open and close: the feed's menu icon shifts with
	 * the drawer.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isCurrentScreen("UserVellosFragment")) {
			UserVellosFragment feed = (UserVellosFragment) getFragmentManager().findFragmentById(R.id.container);
			if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START))
				feed.toggleMenuOpen();
			else
				feed.toggleMenuClose();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private static boolean isSignedIn() {
		return Preferences.access_token != null && !Preferences.access_token.equals("");
	}

	/**
	 * NavigationDrawer picks its list once, so it is built again when the session has changed
	 * since.
	 */
	private void syncDrawer() {
		if (navDrawer == null || drawerSignedIn != isSignedIn()) {
			drawerSignedIn = isSignedIn();
			navDrawer = new NavigationDrawer(this);
		}
	}

	private void logout() {
		Preferences.userid = "";
		Preferences.password = "";
		Preferences.access_token = "";
		Preferences.name = "";
		Preferences.save();
		loggedIn = false;
		navDrawer.close();
		showStart();
		syncDrawer();
	}

	/**
	 * Back to the start screen: the placeholder with the authentication panels over it.
	 */
	private void showStart() {
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void addFragment(BaseFragment fragment, String key) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// A restart (onFadedOut) pops a camera together with the next camera's add: only as a
		// reordered pair do they leave the screen below unresumed.
		ft.setReorderingAllowed(fragment instanceof CameraFragment);
		if ("slideInNew".equals(key))
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
		ft.replace(R.id.container, fragment).addToBackStack(key).commit();
		syncDrawer();
	}

	public void fadeScreen(View view, boolean show) {
		fadeScreen(view, show, null);
	}

	/**
	 * Fades a view in to VISIBLE or out to GONE; once it has faded out, the key says what follows.
	 */
	public void fadeScreen(final View view, boolean show, final String key) {
		if (show) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1f).setDuration(FADE_DURATION).setListener(null).start();
		} else {
			view.animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
				private boolean cancelled = false;

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (cancelled)
						return;
					view.setVisibility(View.GONE);
					if (key != null)
						onFadedOut(key);
				}
			}).start();
		}
	}

	private void onFadedOut(String key) {
		if (key.equals(CameraFragment.CANCEL_RECORDING_KEY)) {
			onBackPressed();
		} else if (key.equals(CameraFragment.RESTART_RECORDING_KEY)) {
			CameraFragment camera = CameraFragment.getCurrentInstance();
			Bundle b = camera.getArguments();
			Greet greet = camera.getGreet();
			if ("create".equals(b.getString("action")))
				greet = new Greet();
			else // adding to a Vello: the contribution the abandoned camera made goes with it
				greet.getContributionsAL().remove(greet.getLatestContribution());
			// Popped in one reordered step with the new camera's add, so the screen below is
			// never resumed (and reloaded) in between.
			getFragmentManager().popBackStack();
			addFragment(CameraFragment.newInstance(b, greet), "slideInNew");
		} else if (key.equals("DELETE_VELLO")) {
			if (isOnline()) {
				fadeScreen(findViewById(R.id.layout_deleting), true);
				ExistingVelloFragment vello = ExistingVelloFragment.currentInstance;
				ApiCall("deletegreet", vello.getDeleteVelloCallback(), new GreetResponse(), GreetResponse.class,
						JalroTra.getAccessToken(), vello.getGreet().getId());
			} else {
				L.usertoast("No internet connection.");
			}
		}
	}

	public void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				enableDisableView(group.getChildAt(i), enabled);
		}
	}

	public NavigationDrawer getNavDrawer() {
		return navDrawer;
	}

	/**
	 * A new Vello starts in the camera; signed out, the user is sent to log in first.
	 */
	public void clickStartVello(View view) {
		if (loggedIn) {
			Bundle b = new Bundle();
			b.putString("action", "create");
			addFragment(CameraFragment.newInstance(b, new Greet()), "slideInNew");
		} else {
			showStart();
			clickLogin(view);
		}
	}

	public void showMyVellos() {
		addFragment(UserVellosFragment.newInstance(), "slideInNew");
	}

	public void clickLogin(View view) {
		authFragment.showMain();
	}

	public String getEmailId() {
		return Preferences.username == null ? "" : Preferences.username;
	}

	public boolean isCurrentScreen(String simpleClassName) {
		android.app.Fragment f = getFragmentManager().findFragmentById(R.id.container);
		return f != null && f.getClass().getSimpleName().equals(simpleClassName);
	}

	/**
	 * Stops the feed's preview players.
	 */
	public void stopAll() {
		stopPlayers(findViewById(R.id.container));
	}

	private void stopPlayers(View view) {
		if (view instanceof VideoClipsPlayer)
			((VideoClipsPlayer) view).stopPlayback();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				stopPlayers(((ViewGroup) view).getChildAt(i));
	}

	@Override
	public void onBackPressed() {
		// An open overlay closes first.
		for (int id : new int[] { R.id.cancel_options, R.id.delete_options, R.id.remove_contribution_options }) {
			View overlay = findViewById(id);
			if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
				fadeScreen(overlay, false);
				return;
			}
		}
		if (!getFragmentManager().popBackStackImmediate())
			super.onBackPressed();
	}

	public static BaseActivity getInstance() {
		return currentInstance;
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) JalroTra.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static int getWINDOW_WIDTH() {
		return WINDOW_WIDTH;
	}

	public static int getWINDOW_HEIGHT() {
		return WINDOW_HEIGHT;
	}

	public static VideoDownloadManager getVDM() {
		return vdm;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Sends the server call of that name with args in order. A reply with status "100" goes to
	 * callback.success, any other to callback.failure; a network error goes to
	 * callback.failure(emptyResponse) with its statusmsg set to the error. Callbacks arrive on the
	 * main thread.
	 */
	public static void ApiCall(String name, final ApiCallback callback, final Object emptyResponse,
			final Class<?> responseClass, Object... args) {
		Object[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = new Callback<JsonObject>() {
			@Override
			public void success(JsonObject json, Response response) {
				StatusResponse reply = (StatusResponse) gson.fromJson(json, responseClass);
				if ("100".equals(reply.status))
					callback.success(reply);
				else
					callback.failure(reply);
			}

			@Override
			public void failure(RetrofitError error) {
				((StatusResponse) emptyResponse).statusmsg = error.getMessage();
				callback.failure(emptyResponse);
			}
		};
		for (Method method : VelloApi.class.getMethods()) {
			if (method.getName().equals(name)) {
				try {
					method.invoke(getApi(), all);
				} catch (Exception e) {
					throw new IllegalArgumentException("Bad call " + name, e);
				}
				return;
			}
		}
		throw new IllegalArgumentException("No such call: " + name);
	}

	private static VelloApi getApi() {
		if (api == null || !serverUrl.equals(apiUrl)) {
			apiUrl = serverUrl;
			api = new RestAdapter.Builder().setEndpoint(serverUrl).build().create(VelloApi.class);
		}
		return api;
	}
}
