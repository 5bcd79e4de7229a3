/*
 * Lets the user request a new language by typing it into one autocomplete field and submitting it
 * to the server through Soap. While the field has focus, text changes can start a background
 * lookup, but only on the first edit after a pause of more than one second. Each lookup's results
 * replace the langs list and reopen the dropdown. Submitting validates the field, then a
 * background task sends the trimmed text with the stored user id, clears the field on success and
 * shows the server's message. Both tasks show and dismiss the inherited progressDialog.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ElementToValidate;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.FormValidate;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class RequestLanguageActivity extends BaseActivity
{
    /**
     * The only input; its watcher is attached only while it has focus, so text changed while it is
     * unfocused never starts a lookup.
     */
    private AutoCompleteTextView txtLanguage;
    private ArrayAdapter<String> langAdapter;
    /**
     * Backing list for the dropdown; langAdapter is built on this list itself, so clearing it also
     * empties the rows on screen.
     */
    private ArrayList<String> langs = new ArrayList<String>();
    /**
     * Throttle clock in epoch milliseconds; timePrev starts at 0, so the very first edit always
     * passes the one-second gap check.
     */
    private long timePrev = 0;
    private long timeCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Marks the More tab as selected in the shared footer before the layout is inflated.
        Footer_New.selectedResourceId = R.id.tabMore;
        setContentView(R.layout.request_language);
        txtLanguage = (AutoCompleteTextView) findViewById(R.id.txtLanguage);
        txtLanguage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Adding the watcher on focus gain and removing it on focus loss ties lookups to
                // user typing; losing focus also drops the last results.
                if (hasFocus) {
                    txtLanguage.addTextChangedListener(textLanguageWatcher);
                } else {
                    txtLanguage.removeTextChangedListener(textLanguageWatcher);
                    langs.clear();
                }
            }
        });

        txtLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Dropping focus after a pick removes the watcher, so the picked text cannot start
                // another lookup.
                txtLanguage.clearFocus();

                hideKeyboard(txtLanguage);
            }
        });
    }

    private void hideKeyboard(View currentFocusView){
        // A null view fails both checks and nothing happens; otherwise the keyboard for the view's
        // window is closed.
        if (currentFocusView instanceof EditText || currentFocusView instanceof AutoCompleteTextView) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    /*
     * Request language registration.
     */

    public void submitRequest(View v)
    {
        // list of elements that need to be checked for errors;
        // we add them sequentially to the arraylist
        ArrayList<ElementToValidate> arrElemToValidate = new ArrayList<ElementToValidate>();

        // add all elements that need checking to the array of elements
        ElementToValidate<AutoCompleteTextView> elem = new ElementToValidate<AutoCompleteTextView>(txtLanguage, AutoCompleteTextView.class, getResources().getString(R.string.language_error));
        // The one field is checked with the language_error message; a true result from validate()
        // is handled below as errors found.
        arrElemToValidate.add(elem);

        // create our validation object
        FormValidate frmValidate = new FormValidate(arrElemToValidate);
        // validate all elements
        if (frmValidate.validate())
        {
            // create a simple dialog that will contain the error messages
            new AlertDialog.Builder(RequestLanguageActivity.this)
                    .setMessage(frmValidate.getErrorMessage())
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
        else
        {
            // Only reached when validation passes; the task reads the field itself, so nothing is
            // passed to execute().
            new SubmitRequestTask()
                    .execute();

        }
    }

    public void Back(View v)
    {
        hideKeyboard(txtLanguage);
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the keyboard and finishes here; super.onKeyDown still runs afterwards with
        // the same key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard(txtLanguage);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private TextWatcher textLanguageWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            timeCurrent = System.currentTimeMillis();

            // A lookup fires only when more than 1000 ms have passed since the previous edit.
            // Example: after a pause, edits at 0, 500 and 1800 ms start lookups at 0 and 1800 ms
            // but not at 500. Because timePrev moves on every edit, steady fast typing starts no
            // lookup after the first key.
            if (timeCurrent - timePrev > 1000) {

                // Blank text is skipped, and so is the text change made by choosing a dropdown
                // item.
                if (txtLanguage.getText().toString().trim().length() >= 1 && !txtLanguage.isPerformingCompletion())
                {
                    new getLanguageSuggesionTask().execute(txtLanguage.getText().toString().trim());
                }
            }
            timePrev = timeCurrent;

        }
    };

    private class SubmitRequestTask extends AsyncTask<Void, Void, Void>
    {
        String message = "";
        ParsedResponse p = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            String songlanguage = txtLanguage.getText().toString().trim();

            try {
                // The user id comes from prefs, or 0 when none is stored. On error p.o holds an
                // ErrorMgmt, otherwise the message String. If the call throws, p stays null and
                // message stays empty.
                p = Soap.apisaveSiteLang(prefs.getInt(General.PREFS_id, 0), songlanguage);

                if (p.error)
                {
                    ErrorMgmt e = (ErrorMgmt) p.o;
                    message = e.getErrorMessage();
                }
                else
                {
                    message = (String) p.o;
                }

            } catch (Exception e) {
                HandleException.catchException(e, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            hideKeyboard(txtLanguage);
            // The field is cleared only after a successful response; a thrown call (p null) or a
            // server error keeps the typed text.
            if (p != null && p.error == false)
            {
                txtLanguage.setText("");
            }

            // An empty message, as left by an exception, shows no dialog.
            if (message != null && !message.equals(""))
            {
                new AlertDialog.Builder(RequestLanguageActivity.this)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), null).show();
            }

        }
    }

    /**
     * Fetches languages matching the typed text through apigetWorldAllLanguage and shows them as
     * the field's dropdown.
     */
    private class getLanguageSuggesionTask extends AsyncTask<String, Void, Void> {

        private ParsedResponse p = null;
        private ArrayList<String> found = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            // Old rows are emptied at the start; notifyDataSetChanged is needed because the
            // existing adapter shares langs.
            langs.clear();
            if (langAdapter != null) {
                langAdapter.notifyDataSetChanged();
            }

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                p = Soap.apigetWorldAllLanguage(params[0]);

                if (p.error == false) {

                    found = (ArrayList<String>) p.o;
                }

            } catch (Exception e) {
                HandleException.catchException(e, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Nothing changes when the call threw or returned an error, so the dropdown stays
            // empty after onPreExecute cleared it.
            if (p != null)
            {
                if (p.error == false)
                {
                    langs.clear();
                    if (found != null) {
                        langs.addAll(found);
                    }
                    // A new adapter is made each time over langs; a null result list leaves it
                    // empty, but the dropdown still opens.
                    langAdapter = new ArrayAdapter<String>(
                            RequestLanguageActivity.this, R.layout.simple_dropdown_row, langs);

                    txtLanguage.setAdapter(langAdapter);
                    // showDropDown is called only when the popup is not already open.
                    if (!txtLanguage.isPopupShowing()) {
                        txtLanguage.showDropDown();
                    }

                }
            }
        }
    }
}
