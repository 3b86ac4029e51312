package com.jalrotra.vello.ui;

import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.ApplicationData;
import com.jalrotra.vello.model.Preferences;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;

import java.util.Date;
import java.util.TimeZone;

/**
 * This fragment handles controlling the logic for the Authentication window.
 * The purpose it to have all the views for logging in and signing up
 * controlled in one area.
 */
public class AuthenticationFragment extends BaseFragment {

	private View container;
		private LinearLayout layout_connect;
			private ImageView b_connect_minimize;
			private ImageView b_connect_signup;
			private TextView b_connect_login;
		private RelativeLayout layout_login;
			private ImageView b_login_minimize;
			private EditText f_login_username;
			private EditText f_login_password;
			private ImageView b_login_submit;
		private LinearLayout layout_signup;
			private ImageView b_signup_minimize;
			private TextView v_signup_username;
			private TextView v_signup_email;
			private TextView v_signup_password;
			private EditText f_signup_username;
			private EditText f_signup_email;
			private EditText f_signup_phone;
			private EditText f_signup_password;
			private ImageView b_signup_submit;
			
	private ApiCallback loginCallback;
	private ApiCallback signupCallback;
			
	// The state variables of the different views in this fragment.
	// Makes for easy logic of state here.
	private final int HIDDEN_STATE = -1;
	private final int CONNECT_VIEW_STATE = 2;
	private final int LOGIN_VIEW_STATE = 1;
	private final int SIGNUP_VIEW_STATE = 3;
	
	private int state;
	
	//time in milliseconds to show view transition
	private final int ANIMATION_DURATION = 500;
	
	//set to the first google account on device
	private final String DEFAULT_EMAIL = AccountManager.get(
			JalroTra.getAppContext()).getAccountsByType("com.google").length == 0 ?
			"" : AccountManager.get(JalroTra.getAppContext())
			.getAccountsByType("com.google")[0].name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_authentication, container, false);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        state = CONNECT_VIEW_STATE;
        initViews();
    }
	
	/**
	 * Initializes the user interface elements.
	 */
	private void initViews() {
		
		container = getActivity().findViewById(R.id.login_fragment);
		
		layout_connect = (LinearLayout) getActivity().findViewById(R.id.auth_connect_view);
			b_connect_minimize = (ImageView) getActivity().findViewById(R.id.auth_connect_view_minimize_button);
			b_connect_login = (TextView) getActivity().findViewById(R.id.auth_connect_view_login_button);
			b_connect_signup = (ImageView) getActivity().findViewById(R.id.auth_connect_view_register_email);
		
		layout_login = (RelativeLayout) getActivity().findViewById(R.id.auth_login_view);
			b_login_minimize = (ImageView) getActivity().findViewById(R.id.auth_login_view_minimize_button);
			f_login_username = (EditText) getActivity().findViewById(R.id.auth_login_view_email_field);
			f_login_username.setText(DEFAULT_EMAIL);
			f_login_password = (EditText) getActivity().findViewById(R.id.auth_login_view_password_field);
			b_login_submit = (ImageView) getActivity().findViewById(R.id.auth_login_view_submit_button);
		
		layout_signup = (LinearLayout) getActivity().findViewById(R.id.auth_signup_view);
			b_signup_minimize = (ImageView) getActivity().findViewById(R.id.auth_signup_view_minimize_button);
			v_signup_username = (TextView) getActivity().findViewById(R.id.auth_signup_view_name_info);
			v_signup_email = (TextView) getActivity().findViewById(R.id.auth_signup_view_email_info);
			v_signup_password = (TextView) getActivity().findViewById(R.id.auth_signup_view_password_info);
			f_signup_username = (EditText) getActivity().findViewById(R.id.auth_signup_view_name_field);
			f_signup_email = (EditText) getActivity().findViewById(R.id.auth_signup_view_email_field);
			f_signup_email.setText(DEFAULT_EMAIL);
			f_signup_phone = (EditText) getActivity().findViewById(R.id.auth_signup_view_phone_field);
			f_signup_password = (EditText) getActivity().findViewById(R.id.auth_signup_view_password_field);
			b_signup_submit = (ImageView) getActivity().findViewById(R.id.auth_signup_view_submit_button);
		
		initListeners();
	}
	
	/**
	 * All the listeners for the views.
	 */
	private void initListeners() {
		
		// Switches to the different views when the buttons
		// are pressed.
		b_connect_minimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestViewChange(HIDDEN_STATE);
			}
		});
		b_connect_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestViewChange(LOGIN_VIEW_STATE);
			}
		});
		b_connect_signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestViewChange(SIGNUP_VIEW_STATE);
			}
		});
		
		//login view button and action group
		b_login_minimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				requestViewChange(CONNECT_VIEW_STATE);
			}
		});
		b_login_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLogin(f_login_username.getText().toString(),
						f_login_password.getText().toString());
			}
		});
		//Live text changes that change the text color back to normal when
		//the EditText view is clicked into to begin typing.
		f_login_username.addTextChangedListener(new LiveErrorTextUpdater(f_login_username));
		f_login_password.addTextChangedListener(new LiveErrorTextUpdater(f_login_password));
		
		//signup view buttons and actions group
		b_signup_minimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				requestViewChange(CONNECT_VIEW_STATE);
			}
		});
		b_signup_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSignup(f_signup_username.getText().toString(),
						f_signup_email.getText().toString(),
						f_signup_phone.getText().toString(),
						f_signup_password.getText().toString());
			}
		});
		//Live text changes that change the text color back to normal when
		//the EditText field is clicked into to begin typing.
		f_signup_username.addTextChangedListener(new LiveErrorTextUpdater(v_signup_username));
		f_signup_email.addTextChangedListener(new LiveErrorTextUpdater(v_signup_email));
		f_signup_password.addTextChangedListener(new LiveErrorTextUpdater(v_signup_password));
		
		loginCallback = new ApiCallback() {

			@Override
			public <T> void success(T genericResponse) {
				
				EmailLoginRequestResponse response = (EmailLoginRequestResponse)genericResponse;
				
				//Write response to Preferences object
				Preferences prefs = new Preferences(getActivity());
				Preferences.access_token = response.access_token;
				Preferences.name = response.name;
				Preferences.password = response.password;
				Preferences.username = response.username;
				Preferences.userid = response.userid;
				
				//keep appcontext static session values and write to another prefs backup
				Preferences.save();
				ApplicationData.getInstance().setSessionPreferences(prefs);
				
				//switch to main view
				reset();
                BaseActivity.getInstance().addFragment(UserVellosFragment.newInstance(), "slideInNew");
                BaseActivity.loggedIn = true;

			}

			@Override
			public <T> void failure(T genericResponse) {
				
				// stop spinner and fade screen
				BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_authenticating), false);
				
				EmailLoginRequestResponse response = (EmailLoginRequestResponse)genericResponse;

				L.d("login failed: " + response.statusmsg);
				L.usertoast("Login failed.");
			}
				
		};
		
		signupCallback = new ApiCallback() {

			@Override
			public <T> void success(T genericResponse) {
				
				EmailLoginRequestResponse response = (EmailLoginRequestResponse)genericResponse;
				
				//Write response to Preferences object
				Preferences prefs = new Preferences(JalroTra.getAppContext());
				Preferences.access_token = response.access_token;
				Preferences.name = response.name;
				Preferences.password = response.password;
				Preferences.username = response.username;
				Preferences.userid = response.userid;
				
				//keep appcontext static session values and write to another prefs backup
				Preferences.save();
				ApplicationData.getInstance().setSessionPreferences(prefs);
				
				L.usertoast("Account created.");
				requestLogin(f_signup_email.getText().toString(), f_signup_password.getText().toString());

			}

			@Override
			public <T> void failure(T genericResponse) {
				
				// stop spinner and fade screen
				BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_authenticating), false);
				
				EmailLoginRequestResponse response = (EmailLoginRequestResponse)genericResponse;

				L.d("signup failed: " + response.statusmsg);
				L.usertoast(response.statusmsg);
			}
				
		};
		
	}
	
	/**
	 * Resets the views in the activity.
	 */
	public void reset() {
		//reset all fields and reset views to main
		showMain();
		hide();
		f_login_password.setText("");
		f_signup_username.setText("");
		f_signup_phone.setText("");
		f_signup_password.setText("");
		
		
		// stop spinner and fade screen
		BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_authenticating), false);
	}
	
	/**
	 * Does the task of hiding the keyboard from the login and signup views.
	 */
	private void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager) JalroTra.getAppContext().getSystemService
            		(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(f_login_username.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(f_login_password.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(f_signup_username.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(f_signup_email.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(f_signup_phone.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(f_signup_password.getWindowToken(), 0);
	}

	public void hide() {
		requestViewChange(HIDDEN_STATE);
	}
	
	public void showMain() {
		requestViewChange(CONNECT_VIEW_STATE);
	}
	
	public void showLogin() {
		requestViewChange(LOGIN_VIEW_STATE);
	}
	
	public void showSignup() {
		requestViewChange(SIGNUP_VIEW_STATE);
	}

	private void requestViewChange(int requested_state) {
		if (requested_state != HIDDEN_STATE && requested_state != CONNECT_VIEW_STATE 
				&& requested_state != LOGIN_VIEW_STATE && requested_state != SIGNUP_VIEW_STATE) {
			L.d("No change. Requested state does not exist: " + requested_state);
		} else {
			if (requested_state == HIDDEN_STATE) {
				L.d("Switching to hidden view...");
				changeViewTo(null, (float)container.getHeight());
			} else if (Math.abs(requested_state - state) > 1) {
				L.d("No change. Illegal state request from " + state + " to " + requested_state);
				return;
			} else {
				state = requested_state;
			}
			if (requested_state == CONNECT_VIEW_STATE) {
				L.d("Switching to connect view");
				changeViewTo(layout_connect, (float)container.getHeight() - (float)layout_connect.getHeight());
			} else if (requested_state == LOGIN_VIEW_STATE) {
				L.d("Switching to login view");
				changeViewTo(layout_login, (float)0);
			} else if (requested_state == SIGNUP_VIEW_STATE) {
				L.d("Switching to signup view");
				changeViewTo(layout_signup, (float)0);
			}
		}
	}
	
	private void changeViewTo(View view, float position) {

        // overlay the placeholder with a blank overlay when authenticating
        // this is so users can't click the top menu and potentially switch into
        // a new view. This gives a nicer seem-less user experience.
        RelativeLayout overlay = (RelativeLayout) getActivity().findViewById(R.id.blank_overlay);
        
        container.animate().translationY(position).setDuration(ANIMATION_DURATION).start();
        layout_signup.animate().alpha(0).setDuration(ANIMATION_DURATION).start();
        layout_login.animate().alpha(0).setDuration(ANIMATION_DURATION).start();
        layout_connect.animate().alpha(0).setDuration(ANIMATION_DURATION).start();

        //enable interaction
        BaseActivity.getInstance().enableDisableView(getActivity().findViewById(R.id.placeholder_fragment), true);
        overlay.animate().alpha(0).start();

        if (view != null) {

            layout_signup.setVisibility(View.GONE);
            layout_login.setVisibility(View.GONE);
            layout_connect.setVisibility(View.GONE);

            //pause the video
            ((VideoView) getActivity().findViewById(R.id.main_start_video)).pause();

            //disable interaction
            BaseActivity.getInstance().enableDisableView(getActivity().findViewById(R.id.placeholder_fragment), false);
            overlay.setVisibility(View.VISIBLE);
            overlay.animate().alpha(1).start();

            //animate in the layout requested
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
        }

	}

    /**
     * Requests the login for the application.
     * 
     * @param name The email of the user account
     * @param password The password of the user account
     */
    public void requestLogin(String name, String password) {

        // If the user is not online.
        if (!BaseActivity.isOnline()) {
            L.usertoast("No internet connection.");
            return;
        }

        // If email or password is empty warn the user
        if (name.equals("")) {
            L.usertoast("Email is required.");
            f_login_username.setHintTextColor(getResources().getColor(R.color.errorcolor));
            return;
        } else if (password.equals("")) {
            L.usertoast("Password is required.");
            f_login_password.setHintTextColor(getResources().getColor(R.color.errorcolor));
            return;
        }

        // start spinner and fade screen
        BaseActivity.getInstance().fadeScreen(getActivity()
                .findViewById(R.id.layout_authenticating), true);

        BaseActivity.ApiCall("loginrequest", loginCallback,
                new EmailLoginRequestResponse(), EmailLoginRequestResponse.class,
                getGMTOffset().toString(), name, password);
    }

    /**
     * Requests the creation of an account.
     * 
     * @param name The name of the user account
     * @param email The email of the user's account
     * @param phone The phone number of the user's account
     * @param password The password of the user's account
     */
    public void requestSignup(String name, String email, String phone, String password) {

        // If the user is not online.
        if (!BaseActivity.isOnline()) {
            L.usertoast("No internet connection.");
            return;
        }

        // If there are missing required fields i.e. name or email, don't allow signup

        // Just show message to the user that they need these fields filled
        // for this functionality to work.
        if (!name.equals("") && !email.equals("") && !password.equals("")) {
            // start spinner and fade screen
            BaseActivity.getInstance().fadeScreen(getActivity()
                    .findViewById(R.id.layout_authenticating), true);

            // create account and login the user.
            BaseActivity.ApiCall("signuprequest", signupCallback,
                    new EmailLoginRequestResponse(), EmailLoginRequestResponse.class, getGMTOffset()
                            .toString(), name, email, phone, password);
        } else {
            int counter = 0;

            StringBuffer str = new StringBuffer();
            if (name.equals("")) {
                ++counter;
                str.append("Name");
                v_signup_username.setTextColor(getResources().getColor(R.color.errorcolor));
            }
            if (email.equals("")) {
                if (++counter > 1) {
                    str.append(" and Email");
                } else {
                    str.append("Email");
                }
                v_signup_email.setTextColor(getResources().getColor(R.color.errorcolor));
            }
            if (password.equals("")) {
                if (++counter > 1) {
                    str.append(" and Password");
                } else {
                    str.append("Password");
                }
                v_signup_password.setTextColor(getResources().getColor(R.color.errorcolor));
            }
            if (counter > 1) {
                str.append(" are required.");
            } else {
                str.append(" is required.");
            }

            L.usertoast(str.toString());
        }

    }

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Returns the GMT offset in seconds for time zone.
	 * 
	 * @return The GMT offset in seconds
	 */
    private Integer getGMTOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        return offsetFromUtc;
    }
	
    /**
     * Returns a new instance of the authentication fragment.
     * 
     * @return A new instance of the authentication fragment.
     */
	static AuthenticationFragment newInstance() {
		return new AuthenticationFragment();
	}
	
	/**
	 * The purpose of this class is to turn the hint or label text
	 * back to its normal color once the user has begun to type
	 * after an error color was shown.
	 * Each instance works for one field, not the view as a whole.
	 */
	private class LiveErrorTextUpdater implements TextWatcher {
		
		private final String LABEL_TYPE = "hasLabel", HINT_TYPE = "hasHint";
		
		private EditText field;
		private TextView label;
		private String type;
		
		/**
		 * Class constructor for an update hint text.
		 */
		public LiveErrorTextUpdater(EditText field) {
			this.field = field;
			type = HINT_TYPE;
		}
		
		/**
		 * Class constructor for an update label text.
		 */
		public LiveErrorTextUpdater(TextView label) {
			this.label = label;
			type = LABEL_TYPE;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (type.equals(LABEL_TYPE)) {
				label.setTextColor(Color.BLACK);
			} else if (type.equals(HINT_TYPE)) {
				field.setHintTextColor(getResources().getColor(R.color.mediumGrey));
			}
		}		
		
	}
}
