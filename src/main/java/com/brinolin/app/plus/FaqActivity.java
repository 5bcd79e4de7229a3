/*
 * Shows a list of FAQ entries that is fetched once, when the screen is created. onCreate binds a
 * FaqAdapter to the FAQs list. GetFAQsTask then shows the shared progress dialog and requests
 * entries for the current language on a background thread. Back on the UI thread, it swaps the
 * entries into that same list and notifies the adapter, or it toasts the error message. The More
 * footer tab is marked both on create and on resume.
 */
package com.brinolin.app.plus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.brinolin.app.adapter.FaqAdapter;
import com.brinolin.app.classes.FAQ;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;
import java.util.Locale;

public class FaqActivity extends BaseActivity
{
	private ListView listFAQ;
	private FaqAdapter fAdapter;
	
	/**
	 * The activity owns this list and hands it to the adapter, so the list is refilled in place
	 * rather than replaced.
	 */
	private ArrayList<FAQ> FAQs = new ArrayList<FAQ>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabMore;
		setContentView(R.layout.faq);
		
		listFAQ = (ListView) findViewById(R.id.listFAQ);
		fAdapter = new FaqAdapter(this,FAQs);
		listFAQ.setAdapter(fAdapter); 
		
		new GetFAQsTask().execute();
	}
	
	public void Back(View v)
	{
		finish();
	}
	
	private class GetFAQsTask extends AsyncTask<Void, Void, Void>
	{
		private ParsedResponse p = null;
		private ArrayList<FAQ> loaded = null;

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
				p = new ParsedResponse();
				// The stored language code defaults to "en". "zh-CN" is sent as "zh", and any
				// other code is lowercased, e.g. "FR" becomes "fr".
				p = Soap.apigetFaq(prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en").equals("zh-CN") ? "zh": prefs.getString(General.PREFS_CURRENT_LANGUAGE_CODE, "en").toLowerCase(Locale.getDefault()));
				
				if (!p.error)
					loaded = (ArrayList<FAQ>) p.o;
			}
			catch (Exception e)
			{
				HandleException.catchException(e, true);
				
				// p is not null here: it holds either the fresh ParsedResponse from above or the
				// one Soap returned, so the error can be stored in it for onPostExecute to read.
				ErrorMgmt em = new ErrorMgmt(getString(R.string.load_data_fail));
				p.error = true;
				p.o = em;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (!p.error)
			{
				FAQs.clear();
				FAQs.addAll(loaded);
				fAdapter.notifyDataSetChanged();
			}
			else
			{
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(FaqActivity.this,
						e.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabMore;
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
}
