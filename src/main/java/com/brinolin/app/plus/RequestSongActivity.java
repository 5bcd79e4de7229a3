/*
 * Collects a song request (song title, artist, language and a comment) and sends it to the server
 * through Soap. Each of the three autocomplete fields attaches a text watcher only while focused.
 * Qualifying edits start a background lookup whose result becomes a dropdown for that field. Song
 * and artist lookups both fill the shared suggestions list and keep only titles or artist names,
 * while language lookups use a separate service call. Submitting validates song name and language,
 * then a background task sends all four trimmed values with the stored user id, clears the form on
 * success and shows the server's message.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.brinolin.app.classes.SongSuggestion;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.ElementToValidate;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.FormValidate;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class RequestSongActivity extends BaseActivity
{
    /**
     * The three lookup-backed fields; the comment field below has no lookup.
     */
    private AutoCompleteTextView txtSongName, txtArtistName, txtLanguage;
    private EditText txtComments;
    /**
     * Scratch list of server results shared by the song and artist tasks; each task empties and
     * refills it.
     */
    private ArrayList<SongSuggestion> suggestions = new ArrayList<SongSuggestion>();
    /**
     * Per-field row lists; adapters are built on copies, so clearing these does not change a
     * dropdown already shown.
     */
    private ArrayList<String> songs = new ArrayList<String>();
    private ArrayList<String> artists = new ArrayList<String>();
    private ArrayList<String> langs = new ArrayList<String>();
    private ArrayAdapter<String> songsAdapter, artistAdapter, langAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Footer_New.selectedResourceId = R.id.tabMore;

        setContentView(R.layout.request_song);
        txtArtistName = (AutoCompleteTextView) findViewById(R.id.txtArtistName);
        txtSongName = (AutoCompleteTextView) findViewById(R.id.txtSongName);
        txtLanguage = (AutoCompleteTextView) findViewById(R.id.txtSongLanguage);

        txtComments = (EditText) findViewById(R.id.txtSongComment);

        // Prefill runs only when both KEYWORD and IS_SONG are present. It runs before the focus
        // listeners are attached, so it starts no lookup.
        if(getIntent().hasExtra("KEYWORD") && getIntent().hasExtra("IS_SONG")){

            String name = getIntent().getStringExtra("KEYWORD");
            // Example: KEYWORD "x", IS_SONG false and ARTIST "y" put "x" in the artist field and
            // then overwrite it with "y". With IS_SONG true instead, the song field gets "x" and
            // the artist field gets "y".
            boolean isSong = getIntent().getBooleanExtra("IS_SONG", true);
            if (isSong){
                txtSongName.setText(name);
            }
            else {
                txtArtistName.setText(name);
            }

            String artist = getIntent().getStringExtra("ARTIST");
            if (artist != null){
                txtArtistName.setText(artist);
            }
        }

        txtSongName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The watcher is live only while the field has focus; leaving the field also
                // empties its row list.
                if (hasFocus) {
                    txtSongName.addTextChangedListener(textSongWatcher);
                } else {
                    txtSongName.removeTextChangedListener(textSongWatcher);
                    songs.clear();
                }
            }
        });

        txtSongName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Clearing focus after a pick removes the watcher, so the chosen title starts no
                // new lookup; the keyboard is then closed for this field's window.
                txtSongName.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtSongName.getWindowToken(),0);
            }
        });

        // Same focus pattern as the song field, for artist lookups.
        txtArtistName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txtArtistName.addTextChangedListener(textArtistWatcher);
                } else {
                    txtArtistName.removeTextChangedListener(textArtistWatcher);
                    artists.clear();
                }
            }
        });

        txtArtistName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                txtArtistName.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtArtistName.getWindowToken(),0);
            }
        });

        // Same focus pattern again, for language lookups.
        txtLanguage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
                txtLanguage.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtLanguage.getWindowToken(),0);
            }
        });
    }

    private void hideKeyboard(View currentFocusView){
        // AutoCompleteTextView extends EditText, so all four fields pass this check; a null from
        // getCurrentFocus fails it and nothing happens.
        if (currentFocusView instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    /*
     * Request song registration.
     */

    public void submitRequest(View v)
    {
        // list of elements that need to be checked for errors;
        // we add them sequentially to the arraylist
        ArrayList<ElementToValidate> arrElemToValidate = new ArrayList<ElementToValidate>();

        // add all elements that need checking to the array of elements
        ElementToValidate<AutoCompleteTextView> elem1 = new ElementToValidate<AutoCompleteTextView>(txtSongName, AutoCompleteTextView.class, getResources().getString(R.string.song_name_error));
        // Song name is the first required field, reported with song_name_error.
        arrElemToValidate.add(elem1);

        // Language is the second required field; artist and comments are not validated. A true
        // result from validate() is handled below as errors found, all shown in one dialog.
        ElementToValidate<AutoCompleteTextView> elem2 = new ElementToValidate<AutoCompleteTextView>(txtLanguage, AutoCompleteTextView.class, getResources().getString(R.string.language_error));
        arrElemToValidate.add(elem2);

        // create our validation object
        FormValidate frmValidate = new FormValidate(arrElemToValidate);
        // validate all elements
        if (frmValidate.validate())
        {
            // create a simple dialog that will contain the error messages
            new AlertDialog.Builder(RequestSongActivity.this)
                    .setMessage(frmValidate.getErrorMessage())
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
        else
        {
            // Runs only when validation passes; the task reads the fields directly, so execute()
            // gets no arguments.
            new SubmitRequestTask()
                    .execute();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The footer's static selected tab is set again each time the screen returns to the
        // foreground, not only in onCreate.
        Footer_New.selectedResourceId = R.id.tabMore;
    }

    public void Back(View v)
    {
        // The keyboard is not closed here; onPause closes it as the activity finishes.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the keyboard for whichever view has focus each time the activity is paused.
        hideKeyboard(getCurrentFocus());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // super.onKeyDown still runs after finish() with the same key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard(getCurrentFocus());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private TextWatcher textSongWatcher = new TextWatcher() {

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

            // Song lookups need at least two non-blank characters; the text set by picking a
            // dropdown item is skipped. Each qualifying edit starts its own task, with no
            // throttle.
            if (txtSongName.getText().toString().trim().length() >=2 && !txtSongName.isPerformingCompletion()) {
                new getSongSuggesionTask().execute("song",
                        txtSongName.getText().toString().trim());
            }

        }
    };


    private TextWatcher textArtistWatcher = new TextWatcher() {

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

            // Artist lookups use the same two-character minimum and pass "artist" as the lookup
            // type.
            if (txtArtistName.getText().toString().trim().length() >= 2 && !txtArtistName.isPerformingCompletion()) {
                new getArtistSuggesionTask().execute("artist",
                        txtArtistName.getText().toString().trim());
            }

        }
    };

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

            // Language lookups start from one character and pass "language" to
            // apigetLangSuggesionByName.
            if (txtLanguage.getText().toString().trim().length() >= 1 && !txtLanguage.isPerformingCompletion()) {
                new getLanguageSuggesionTask().execute("language",
                        txtLanguage.getText().toString().trim());
            }

        }
    };

    /**
     * Sends the request in the background and keeps the reply for onPostExecute.
     */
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
            // All four fields are trimmed; artist and comments may be empty.
            String artistname = txtArtistName.getText().toString().trim();
            String songname = txtSongName.getText().toString().trim();
            String songlanguage = txtLanguage.getText().toString().trim();
            String songcomments = txtComments.getText().toString().trim();

            try {
                // The stored user id, or 0 when none is saved, is sent with the values. On error
                // p.o is an ErrorMgmt, otherwise the success message String. A thrown call leaves
                // p null and message empty.
                p = Soap.apisendSongRequest(prefs.getInt(General.PREFS_id, 0), songname, artistname, songlanguage, songcomments);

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
            // The steps run in order: close the keyboard, clear the form only on success, dismiss
            // progress, then show any message. A failed call keeps what the user typed.
            hideKeyboard(getCurrentFocus());
            if (p != null && p.error == false)
            {
                txtSongName.setText("");
                txtArtistName.setText("");
                txtLanguage.setText("");
                txtComments.setText("");
            }
            progressDialog.dismiss();

            // An empty message, as left by an exception, shows no dialog.
            if (message != null && !message.equals(""))
            {
                new AlertDialog.Builder(RequestSongActivity.this)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), null).show();
            }

        }
    }

    /**
     * Artist lookup: calls apigetSuggesionByName with "artist" and the typed text, then shows a
     * dropdown of artist names.
     */
    private class getArtistSuggesionTask extends AsyncTask<String, Void, Void> {

        private ParsedResponse p = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            // suggestions is shared by the artist and song lookups and is emptied before each.
            // artists holds the dropdown rows, so it is emptied too.
            suggestions.clear();
            artists.clear();

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                p = Soap.apigetSuggesionByName(params[0], params[1]);

            } catch (Exception e) {
                HandleException.catchException(e, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // No dropdown when the call threw or returned an error. A fresh adapter is built on
            // a copy of the refilled list each time.
            if (p != null && p.error == false)
            {
                // Both lists are cleared again before refilling, so only this response's entries
                // remain.
                suggestions.clear();
                artists.clear();
                suggestions.addAll((ArrayList<SongSuggestion>) p.o);
                // Entries with a null artist_name are skipped; for example, 3 suggestions with one
                // missing its artist give 2 rows. Duplicate names stay as separate rows.
                for (int i = 0; i < suggestions.size(); i++) {
                    if (suggestions.get(i).artist_name != null)
                    {
                        artists.add(suggestions.get(i).artist_name);
                    }
                }
                artistAdapter = new ArrayAdapter<String>(
                        RequestSongActivity.this, R.layout.simple_dropdown_row, new ArrayList<String>(artists));

                txtArtistName.setAdapter(artistAdapter);
                if (!txtArtistName.isPopupShowing()) {
                    txtArtistName.showDropDown();
                }

            }
        }
    }

    /**
     * Song lookup: the same service call with "song", listing song_title values.
     */
    private class getSongSuggesionTask extends AsyncTask<String, Void, Void> {

        private ParsedResponse p = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            // Empties the shared suggestions list and the song rows before the call.
            suggestions.clear();
            songs.clear();

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                p = Soap.apigetSuggesionByName(params[0], params[1]);

            } catch (Exception e) {
                HandleException.catchException(e, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // No dropdown is built when the call threw or reported an error.
            if (p != null && p.error == false)
            {
                suggestions.clear();
                songs.clear();
                suggestions.addAll((ArrayList<SongSuggestion>) p.o);
                // Counts are logged before and after null titles are dropped, so the two numbers
                // differ by the skipped entries.
                Log.e(TAG,"suggestions: "+suggestions.size());
                for (int i = 0; i < suggestions.size(); i++)
                {

                    if (suggestions.get(i).song_title != null)
                    {
                        songs.add(suggestions.get(i).song_title);
                    }

                }
                Log.e(TAG,"songs: "+songs.size());
                songsAdapter = new ArrayAdapter<String>(
                        RequestSongActivity.this, R.layout.simple_dropdown_row, new ArrayList<String>(songs));
                txtSongName.setAdapter(songsAdapter);
                if (!txtSongName.isPopupShowing()) {
                    txtSongName.showDropDown();
                }

            }

        }
    }

    /**
     * Language lookup through apigetLangSuggesionByName; p.o is a list of language names used as
     * rows directly.
     */
    private class getLanguageSuggesionTask extends AsyncTask<String, Void, Void> {

        private ParsedResponse p = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            langs.clear();

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                p = Soap.apigetLangSuggesionByName(params[0], params[1]);

                if (p.error == false)
                {
                    // Logs the result count on the background thread; if p.o is not a list the
                    // cast throws, and the catch below reports it.
                    Log.e(TAG,"langs: "+((ArrayList<String>) p.o).size());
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
            if (p != null && p.error == false)
            {
                langs.clear();
                // The list is used as given, with no null filtering; the adapter gets a copy.
                langs.addAll((ArrayList<String>) p.o);
                langAdapter = new ArrayAdapter<String>(
                        RequestSongActivity.this, R.layout.simple_dropdown_row, new ArrayList<String>(langs));
                txtLanguage.setAdapter(langAdapter);
                if (!txtLanguage.isPopupShowing()) {
                    txtLanguage.showDropDown();
                }

            }

        }
    }

}
