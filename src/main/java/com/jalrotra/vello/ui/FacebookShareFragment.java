/*
 * Posts a link to a greet to the user's Facebook feed through the Facebook SDK. onStart finds the
 * text box and button in the activity, reads the greet from the arguments, puts a default message
 * in an empty box, and wires the button to publishStory. publishStory needs an active session
 * holding the publish_actions permission; without it, it asks for the permission and returns, so
 * the user taps again once it is granted. The Graph request to me/feed runs on a RequestAsyncTask,
 * and its callback either toasts the error message or confirms and goes back.
 */
package com.jalrotra.vello.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.jalrotra.vello.R;
import com.jalrotra.vello.model.Greet;
import com.jalrotra.vello.util.L;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookShareFragment extends BaseFragment {

	private EditText postText = null;
	private Button shareBtn = null;
	private Greet greet;
	/**
	 * The only permission this screen checks for and requests before posting.
	 */
	private final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_facebook_share, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		postText = (EditText)getActivity().findViewById(R.id.post_text);
		shareBtn = (Button)getActivity().findViewById(R.id.fb_share);
		
		// newInstance puts greet in the arguments, so a recreated fragment has it too. The default
		// message fills only an empty box, so a return from the permission screen keeps the edit.
		greet = getArguments().getParcelable("greet");
		if (postText.getText().length() == 0)
			postText.setText("I just made a video with Vello! Watch it now and join in on the fun. "+greet.getShareUrl());
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				publishStory(postText.getText().toString());
			}
		});
	}
	
	private void publishStory(String message) {
        Session session = Session.getActiveSession();

        // With no active session, a tap on the button does nothing.
        if (session != null){
            // Check for publish permissions    
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(getActivity(), PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                // Nothing is posted on this tap, even if the permission is granted later.
                return;
            }
            
            // The post carries the greet's title as name and its share URL as link, plus a fixed
            // description and picture.
            Bundle postParams = new Bundle();
            postParams.putString("name", greet.getTitle());
            postParams.putString("description", "Check out this Vello!");
            postParams.putString("link", greet.getShareUrl());
            postParams.putString("picture", "http://brand.example/img/logoblacksmall.png");

            Request.Callback callback= new Request.Callback() {
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast.makeText(getActivity()
                             .getApplicationContext(),
                             error.getErrorMessage(),
                             Toast.LENGTH_SHORT).show();
                    } else {
                        L.toast(getActivity(), "Vello shared!");
                        // After a successful post, the activity's back handling closes this
                        // screen.
                        BaseActivity.getInstance().onBackPressed();
                    }
                }
            };

            Request request = new Request(session, "me/feed", postParams, 
                    HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }

    }
	
	/**
	 * Returns true when every item of subset is in superset; an empty subset therefore always
	 * passes.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	public static FacebookShareFragment newInstance(Greet greet) {
		FacebookShareFragment f = new FacebookShareFragment();
		f.greet = greet;
		Bundle b = new Bundle();
		b.putParcelable("greet", greet);
		f.setArguments(b);
		return f;
	}

}
