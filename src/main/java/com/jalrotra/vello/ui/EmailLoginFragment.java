/*
 * Shows the email login form and signs the user in through the "loginrequest" API call. It sends
 * the device's UTC offset in seconds with the email and password. On success it stores the
 * returned account fields in Preferences, saves them, records the access token and opens the
 * user's greet list. On failure it hides the authenticating overlay and shows a toast. The form
 * also has a minimize button that acts as back, and a forgot-password panel that can be shown and
 * hidden.
 */
package com.jalrotra.vello.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrotra.vello.R;
import com.jalrotra.vello.JalroTra;
import com.jalrotra.vello.model.ApiCallback;
import com.jalrotra.vello.model.ApplicationData;
import com.jalrotra.vello.model.Preferences;
import com.jalrotra.vello.util.L;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;

import java.util.Date;
import java.util.TimeZone;

public class EmailLoginFragment extends BaseFragment {

    private ApiCallback loginCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_email_login, container, false);
        v.setBottom(2000);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Built in onStart, so the callback exists before the login button it is used by can be
        // pressed.
        loginCallback = new ApiCallback() {
            public <T> void success(T genericResponse) {
                // Save response to preferences
                EmailLoginRequestResponse response = (EmailLoginRequestResponse)genericResponse;
                // The account fields are static on Preferences; save persists them, and the same
                // instance is then handed to ApplicationData.
                Preferences prefs = new Preferences(getActivity());
                Preferences.access_token = response.access_token;
                Preferences.name = response.name;
                Preferences.password = response.password;
                Preferences.username = response.username;
                Preferences.userid = response.userid;
                prefs.save();

                // Store session data into application
                ApplicationData.getInstance().setSessionPreferences(prefs);

                //store access token
                JalroTra.getInstance().setPreference("access_token", response.access_token);

                // login successful, open page with their list of greet previews
                BaseActivity.getInstance().addFragment(UserVellosFragment.newInstance(), "slideInNew");
                // The logged-in flag is set only after the greet list screen has been added.
                BaseActivity.loggedIn = true;
            }

            public <T> void failure(T genericResponse) {
                // The authenticating overlay shown when login was pressed is hidden again so the
                // form can be used.
                BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_authenticating), false);
                EmailLoginRequestResponse response = (EmailLoginRequestResponse)genericResponse;
                L.d("login failed: " + response.statusmsg);
                L.usertoast("Login failed.");
            }
        };

        final ImageView login = (ImageView) getView().findViewById(R.id.email_login_login);
        final ImageView minimize = (ImageView) getView().findViewById(R.id.img_minimize);
        // The two text fields are looked up through the activity rather than this fragment's view.
        final EditText email = (EditText) getActivity().findViewById(R.id.email_login_email);
        final EditText password = (EditText) getActivity().findViewById(R.id.email_login_password);
        TextView forgotPassword = (TextView) getView().findViewById(R.id.txt_forgot_password);

        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden on every press, before any check is made.
                InputMethodManager imm = (InputMethodManager) JalroTra.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                // A request is sent only when online and both fields are non-empty; otherwise the
                // overlay is never shown.
                if (BaseActivity.isOnline() && !email.getText().toString().equals("")
                        && !password.getText().toString().equals("")) {
                    // show curtain and progress bar
                    BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_authenticating),
                            true);

                    // attempt to send credentials to server and wait for response
                    BaseActivity.ApiCall("loginrequest", loginCallback, new EmailLoginRequestResponse(),
                            EmailLoginRequestResponse.class, getGMTOffset().toString(), email.getText().toString(),
                            password.getText().toString());
                } else {
                    // Empty fields are reported first, so an offline user with a blank field sees
                    // the missing-fields message.
                    if (email.getText().toString().equals("") || password.getText().toString().equals("")) {
                        L.usertoast("Please fill in missing fields.");
                    } else {
                        L.usertoast("No internet connection.");
                    }
                }
            }
        });

        minimize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseActivity.getInstance().onBackPressed();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The forgot-password panel is only shown here; the close icon below hides it
                // again.
                getView().findViewById(R.id.layout_forgot_password).setVisibility(View.VISIBLE);
            }
        });

        getView().findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getView().findViewById(R.id.layout_forgot_password).setVisibility(View.GONE);
            }
        });

        //pre- populate the email field with whatever was entered previously
        email.setText(BaseActivity.getInstance().getEmailId());
    }

    private Integer getGMTOffset()  {
        // getOffset includes any daylight saving in effect now. For example, UTC+5:30 gives
        // 19800000 ms / 1000 = 19800 seconds, and UTC−5 gives −18000.
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        return offsetFromUtc;
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel onscreen animation, if any
        BaseActivity.getInstance().fadeScreen(getActivity().findViewById(R.id.layout_authenticating),
            false);
    }


    /**
     * Package-private factory, so only classes in this package create it.
     */
    static EmailLoginFragment newInstance() {
        return new EmailLoginFragment();
    }
}
