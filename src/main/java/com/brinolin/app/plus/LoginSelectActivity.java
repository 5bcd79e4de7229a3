package com.brinolin.app.plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Entry of every login gate: log in with email or sign up. A successful login or sign-up sends
 * the kill broadcast, which also closes this screen.
 */
public class LoginSelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_select);
	}

	public void login(View v) {
		Intent intent = new Intent(LoginSelectActivity.this, LoginActivity.class);
		startActivity(intent);
	}

	public void signup(View v) {
		Intent intent = new Intent(LoginSelectActivity.this, SignupActivity.class);
		startActivity(intent);
	}

	public void Back(View v) {
		finish();
	}
}
