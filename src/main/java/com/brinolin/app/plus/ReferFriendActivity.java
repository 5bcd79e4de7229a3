/*
 * Lets a logged-in user refer a friend by email. The submit button checks that the email field is
 * filled in before ReferFriendTask sends the user id and email to the server. The reply lists any
 * addresses that were already referred. The on-screen keyboard is hidden before sending and on
 * leaving the screen.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ElementToValidate;
import com.brinolin.app.utils.FormValidate;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.brinolin.app.view.MarqueeViewSingle;

import java.util.ArrayList;

public class ReferFriendActivity extends BaseActivity {

	private EditText txtEmail;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Footer_New.selectedResourceId = R.id.tabMore;

		setContentView(R.layout.refer_friend);

		MarqueeViewSingle marq = (MarqueeViewSingle) findViewById(R.id.txtGenTitleWitmMarquee);
		marq.setText1(getString(R.string.refer_friend));
		marq.startMarquee();
		
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<ElementToValidate> arrElemToValidate = new ArrayList<ElementToValidate>();
				ElementToValidate<EditText> elem = new ElementToValidate<EditText>(txtEmail, EditText.class, getResources().getString(R.string.refer_friend_email_error));
				arrElemToValidate.add(elem);
				
				FormValidate frmValidate = new FormValidate(arrElemToValidate);
				// A true result from validate() means a check failed; the dialog then shows the
				// collected error message and no request is sent.
				if (frmValidate.validate()) {
					new AlertDialog.Builder(ReferFriendActivity.this).setMessage(frmValidate.getErrorMessage())
						.setPositiveButton(getString(R.string.ok), null)
						.show();
				} else {
					new ReferFriendTask().execute();
				}
			}
		});
	}

	/**
	 * Only text-entry views are handled; for any other view, or null, nothing happens.
	 */
	private void hideKeyboard(View currentFocusView) {
		if (currentFocusView instanceof EditText || currentFocusView instanceof AutoCompleteTextView) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
		}
	}
	
	public void Back(View v) {
		hideKeyboard(txtEmail);
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	hideKeyboard(txtEmail);
	    	
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private class ReferFriendTask extends AsyncTask<Void, Void, Void> {
		private ParsedResponse response = null;
		
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			
			hideKeyboard(txtEmail);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A stored user id of 0 is sent if none is saved; exceptions leave response null.
				response = Soap.apiReferFriend(prefs.getInt(General.PREFS_id, 0), txtEmail.getText().toString());
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (response != null && !response.error) {
				String emails = (String) response.o;

				String message = emails.equals("") ? getString(R.string.refer_friend_success) : getString(R.string.refer_friend_success) +  ".\n" + getString(R.string.refer_friend_already_referred) + ":\n" + emails;
				new AlertDialog.Builder(ReferFriendActivity.this).setMessage(message)
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.show();
				// The field is cleared only on success, so after a failure the user can retry
				// without retyping.
				txtEmail.setText("");
			} else {
				new AlertDialog.Builder(ReferFriendActivity.this).setMessage(getResources().getString(R.string.refer_friend_error))
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.show();
			}
		}
	}
}
