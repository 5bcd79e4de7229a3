/*
 * Requests a new password for the email the user typed. forgotPassword hides the keyboard and runs
 * ForgotPasswordTask. The task validates the field, calls the server only when validation passes,
 * and leaves a message plus an error flag for onPostExecute to show in a dialog. On success, the
 * email placeholder in the server text is filled in, and the field is cleared once the dialog is
 * confirmed.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ElementToValidate;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.FormValidate;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;

public class ForgotPasswordActivity extends BaseActivity
{
	private EditText txtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		
		TAG = ForgotPasswordActivity.class.getName();
	}

	public void forgotPassword(View v)
	{
		hideKeyboard(getCurrentFocus());
		new ForgotPasswordTask().execute();
	}

	public void Back(View v)
	{
		hideKeyboard(getCurrentFocus());
		finish();
	}

	private void hideKeyboard(View currentFocusView)
	{
		// Only a focused EditText triggers hiding. A null current focus fails the instanceof
		// check, so no keyboard call is made.
		if (currentFocusView instanceof EditText)
		{
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class ForgotPasswordTask extends AsyncTask<Void, Void, Void>
	{
		private String email;
		private String message = "";
		/**
		 * Starts as true and becomes false only when the server call succeeds, so validation
		 * failures and exceptions both end in the plain error dialog.
		 */
		private Boolean error = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{	
			try
			{
				email = txtEmail.getText().toString().trim();
	
				ArrayList<ElementToValidate> arrElemToValidate = new ArrayList<ElementToValidate>();
				ElementToValidate<EditText> elem = new ElementToValidate<EditText>(	txtEmail, 
						EditText.class, 
						getResources().getString(R.string.email_error));
				arrElemToValidate.add(elem);
				FormValidate frmValidate = new FormValidate(arrElemToValidate);					
				
				// A true result from validate() is the failure case: its error message is shown
				// and no request is sent.
				if (frmValidate.validate())
				{		
					message = frmValidate.getErrorMessage();
				}
				else
				{
					ParsedResponse p = Soap.apinewPassword(email);
					if (p.error)
					{
						ErrorMgmt e = (ErrorMgmt) p.o;
						message = e.getErrorMessage();
		
					}
					else
					{
						// On success p.o holds the server's message text rather than an ErrorMgmt.
						message = (String) p.o;
						error = false;
					}
				}
			}
			catch (Exception e)
			{
				HandleException.catchException(e, true);
				
				message = getString(R.string.load_data_fail);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (!error)
			{
				// Any {EMAIL} token in the server text is replaced with the trimmed address read
				// in doInBackground.
				message = message.replace(	
						"{EMAIL}", email);
				
				new AlertDialog.Builder(ForgotPasswordActivity.this)
				.setMessage(message)
				.setPositiveButton(	getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,	int which)
							{
								txtEmail.setText("");
							}
						}).show();
			}
			else
			{
				new AlertDialog.Builder(ForgotPasswordActivity.this)
				.setMessage(message)
				.setPositiveButton(	getString(R.string.ok), null).show();
			}
		}
	}
}
