package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalrotra.vello.ui.BaseActivity;

import org.junit.Test;

public class StartScreenTest extends AppTestBase {

	@Test
	public void startButtonOpensTheConnectPanelWhenSignedOut() {
		assertTrue(BaseActivity.getInstance().isCurrentScreen("AuthenticationFragment"));
		assertEquals(View.VISIBLE, find(R.id.start).getVisibility());
		View panels = find(R.id.login_fragment);
		assertTrue(panels.getTranslationY() >= panels.getHeight());
		click(R.id.start);
		assertEquals(View.VISIBLE, find(R.id.auth_connect_view).getVisibility());
		assertEquals(panels.getHeight() - find(R.id.auth_connect_view).getHeight(), panels.getTranslationY(), 1f);
	}
}
