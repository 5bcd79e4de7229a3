/*
 * Lets a signed-in user edit their name, email, password, country and language, with the fields
 * prefilled from the inherited prefs store, and sends the change to the server. Country and
 * language come from wheel pickers filled from fixed lists, and picking the last entry, "Others",
 * unlocks the text field for free typing. The Edit button runs checkData, and only if it passes
 * starts EditProfileTask. That task makes sure a GCM registration id exists, calls
 * Soap.apiUserProfile, and on status 200 writes the new values back to preferences. onPostExecute
 * turns the returned status code into a dialog.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Uses prefs, progressDialog, hideSoftKeyboard and checkNotNull from BaseActivity, which are not
 * declared here.
 */
public class EditProfileActivity extends BaseActivity {

    private EditText txtFirstname, txtLastname, txtEmail, txtPasswordOld, txtPasswordNew, txtPasswordConfirm;
    LinearLayout llCountry, llLanguage;
    ImageView btnCountry, btnLanguage;

    // Country / language pickers
    int selectedOptionCountry = 0, selectedOptionLanguage = 0;
    /**
     * Wheel entries in display order; the last index, size() - 1, is the free-text "Others" option
     * that the click handlers compare against.
     */
    ArrayList<String> arrayCountry = new ArrayList<String>();
    ArrayList<String> arrayLanguage = new ArrayList<String>();
    WheelView wheelCountry, wheelLanguage;
    LinearLayout llWheelCountry, llWheelLanguage;
    /**
     * Each picker has a Done button, which confirms the wheel position, and a Cancel button, which
     * rolls the wheel back.
     */
    Button btnWheelDoneCountry, btnWheelDoneLangauge, btnWheelCancelCountry, btnWheelCancelLanguage;
    private EditText txtCountry, txtLanguage;

    /**
     * A second preference store named "appPreferences", opened only after a successful update to
     * refresh the remembered login.
     */
    private SharedPreferences appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selectedResourceId is a static shared by screens, so it is set here and again in
        // onResume to keep the More tab highlighted.
        Footer_New.selectedResourceId = R.id.tabMore;
        setContentView(R.layout.edit_profile);

        txtFirstname = (EditText) findViewById(R.id.txtFirstname);
        txtLastname = (EditText) findViewById(R.id.txtLastname);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPasswordOld = (EditText) findViewById(R.id.txtPasswordOld);
        txtPasswordNew = (EditText) findViewById(R.id.txtPasswordNew);
        txtPasswordConfirm = (EditText) findViewById(R.id.txtPasswordConfirm);

        // Missing keys fall back to "", so a never-saved profile shows empty fields.
        txtFirstname.setText(prefs.getString(General.PREFS_firstName, ""));
        txtLastname.setText(prefs.getString(General.PREFS_lastName, ""));
        txtEmail.setText(prefs.getString(General.PREFS_email, ""));

        Button btnEditProfile = (Button) findViewById(R.id.btnEditProfile);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkData shows its own toast and focuses the failing field, so nothing more is
                // needed here when it returns false.
                if (checkData()) {
                    new EditProfileTask().execute();
                }
            }
        });

        //------------Country
        btnCountry = (ImageView) findViewById(R.id.btnCountry);
        // Kept disabled until prepareAllCountries has attached the wheel adapter and re-enables
        // it; the text field stays read-only unless "Others" is chosen.
        btnCountry.setEnabled(false);
        txtCountry = (EditText) findViewById(R.id.txtCountry);
        txtCountry.setEnabled(false);

        //------------Language
        btnLanguage = (ImageView) findViewById(R.id.btnLanguage);
        btnLanguage.setEnabled(false);
        txtLanguage = (EditText) findViewById(R.id.txtLanguage);
        txtLanguage.setEnabled(false);

        // Only the text is restored; selectedOptionCountry and selectedOptionLanguage stay 0, so
        // the wheels open at their first entry whatever was saved.
        txtCountry.setText(prefs.getString(General.PREFS_Country, ""));
        txtLanguage.setText(prefs.getString(General.PREFS_Language, ""));

        llWheelCountry = (LinearLayout) findViewById(R.id.llWheelCountry);
        llWheelLanguage = (LinearLayout) findViewById(R.id.llWheelLanguage);
        llCountry = (LinearLayout) findViewById(R.id.llcountry);
        llLanguage = (LinearLayout) findViewById(R.id.lllanguage);
        wheelCountry = (WheelView) findViewById(R.id.wheelHeardCountry);
        wheelLanguage = (WheelView) findViewById(R.id.wheelHeardLanguage);

        // The wheel panels stay hidden until the matching icon is tapped.
        llWheelCountry.setVisibility(View.GONE);
        llWheelLanguage.setVisibility(View.GONE);

        // Must run after the wheel views are looked up, because these methods attach adapters to
        // them and enable the picker buttons.
        prepareAllCountries();
        prepareAllLanguages();

        btnWheelDoneCountry = (Button) findViewById(R.id.btnWheelDoneCountry);
        btnWheelDoneLangauge = (Button) findViewById(R.id.btnWheelDoneLanguage);
        btnWheelCancelCountry = (Button) findViewById(R.id.btnWheelCancelCountry);
        btnWheelCancelLanguage = (Button) findViewById(R.id.btnWheelCancelLanguage);

        // -----------set OnClickListener
        btnCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the keyboard first so the wheel panel that appears next is not covered by
                // it.
                hideSoftKeyboard();
                showOptionsCountry();
            }
        });


        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                showOptionsLanguage();
            }
        });


        // Tapping the field closes any open wheel and then checks the last confirmed choice, not
        // the current wheel position.
        txtCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWheelView();
                // With the 14 country entries, size() - 1 is 13, so only a confirmed "Others"
                // unlocks the field for typing; any other choice resets the text to that entry.
                if (selectedOptionCountry == arrayCountry.size() - 1) {
                    txtCountry.setEnabled(true);
                    txtCountry.requestFocus();
                } else {
                    txtCountry.setEnabled(false);
                    txtCountry.setClickable(true);
                    txtCountry.setText(arrayCountry.get(selectedOptionCountry));
                }
            }
        });

        txtLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWheelView();
                if (selectedOptionLanguage == arrayLanguage.size() - 1) {
                    txtLanguage.setEnabled(true);
                    txtLanguage.requestFocus();
                } else {
                    txtLanguage.setEnabled(false);
                    txtLanguage.setClickable(true);
                    txtLanguage.setText(arrayLanguage.get(selectedOptionLanguage));
                }
            }
        });

        // Done is the only place selectedOptionCountry changes: it copies the wheel position, then
        // writes the entry's text or, for "Others", clears and unlocks the field.
        btnWheelDoneCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOptionCountry = wheelCountry.getCurrentItem();
                llWheelCountry.setVisibility(View.GONE);

                if (selectedOptionCountry == arrayCountry.size() - 1) {
                    txtCountry.setEnabled(true);
                    txtCountry.requestFocus();
                    txtCountry.setText("");
                } else {
                    txtCountry.setClickable(true);
                    txtCountry.setText(arrayCountry.get(selectedOptionCountry));
                }

            }
        });

        // Same flow as the country Done button, applied to the language wheel and
        // selectedOptionLanguage.
        btnWheelDoneLangauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOptionLanguage = wheelLanguage.getCurrentItem();
                llWheelLanguage.setVisibility(View.GONE);

                if (selectedOptionLanguage == arrayLanguage.size() - 1) {
                    txtLanguage.setEnabled(true);
                    txtLanguage.requestFocus();
                    txtLanguage.setText("");
                } else {
                    txtLanguage.setClickable(true);
                    txtLanguage.setText(arrayLanguage.get(selectedOptionLanguage));
                }
            }
        });

        // Cancel rolls the wheel back to the last confirmed index, so reopening shows the
        // confirmed choice rather than the abandoned scroll position.
        btnWheelCancelCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llWheelCountry.setVisibility(View.GONE);
                wheelCountry.setCurrentItem(selectedOptionCountry);
            }
        });

        btnWheelCancelLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llWheelLanguage.setVisibility(View.GONE);
                wheelLanguage.setCurrentItem(selectedOptionLanguage);
            }
        });

        // Touching any text field closes the open wheel
        txtFirstname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWheelView();
                // Returning false leaves the touch unconsumed, so the EditText still gets focus
                // and places the cursor as usual.
                return false;
            }
        });
        txtLastname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWheelView();
                return false;
            }
        });
        txtEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWheelView();
                return false;
            }
        });
        txtPasswordOld.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWheelView();
                return false;
            }
        });
        txtPasswordNew.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWheelView();
                return false;
            }
        });
        txtPasswordConfirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWheelView();
                return false;
            }
        });

    }

    /**
     * Hides both panels at once, because either one may be open when a text field is touched.
     */
    private void hideWheelView() {
        llWheelCountry.setVisibility(View.GONE);
        llWheelLanguage.setVisibility(View.GONE);
    }


    /**
     * Fills the language list, copies it into a String[] for ArrayWheelAdapter, attaches it, moves
     * the wheel to the confirmed index (0 at startup) and enables the picker button. "Others" must
     * stay the last entry, because the handlers treat index size() - 1 as free text.
     */
    private void prepareAllLanguages() {
        arrayLanguage.add("Russian");
        arrayLanguage.add("Spanish");
        arrayLanguage.add("Malaysian");
        arrayLanguage.add("Filipino");
        arrayLanguage.add("Japanese");
        arrayLanguage.add("Korean");
        arrayLanguage.add("Chinese");
        arrayLanguage.add("Punjabi");
        arrayLanguage.add("Hindi");
        arrayLanguage.add("Portuguese");
        arrayLanguage.add("Korean");
        arrayLanguage.add("Vietnamese");
        arrayLanguage.add("English");
        arrayLanguage.add("Others");

        // Copies the list into an array of the same length, which is the form ArrayWheelAdapter
        // takes.
        String[] strings = new String[arrayLanguage.size()];
        for (int i = 0; i < arrayLanguage.size(); i++) {
            strings[i] = arrayLanguage.get(i);
        }

        ArrayWheelAdapter<String> stringWheelAdapter = new ArrayWheelAdapter<String>(this, strings);
        wheelLanguage.setViewAdapter(stringWheelAdapter);
        wheelLanguage.setCurrentItem(selectedOptionLanguage);
        btnLanguage.setEnabled(true);

        btnLanguage.setEnabled(true);


    }

    /**
     * Builds the country wheel the same way as the language wheel; again "Others" must stay the
     * last entry.
     */
    private void prepareAllCountries() {
        arrayCountry.add("USA");
        arrayCountry.add("Spain");
        arrayCountry.add("Malaysia");
        arrayCountry.add("UK");
        arrayCountry.add("Philippines");
        arrayCountry.add("Japan");
        arrayCountry.add("Korea");
        arrayCountry.add("China");
        arrayCountry.add("Russia");
        arrayCountry.add("Brazil");
        arrayCountry.add("Portugal");
        arrayCountry.add("India");
        arrayCountry.add("Vietnam");
        arrayCountry.add("Others");

        String[] strings = new String[arrayCountry.size()];
        for (int i = 0; i < arrayCountry.size(); i++) {
            strings[i] = arrayCountry.get(i);
        }

        ArrayWheelAdapter<String> stringWheelAdapter = new ArrayWheelAdapter<String>(this, strings);
        wheelCountry.setViewAdapter(stringWheelAdapter);
        wheelCountry.setCurrentItem(selectedOptionCountry);

        btnCountry.setEnabled(true);
    }

    /**
     * Only shows the panel; the wheel keeps whatever position the last Done or Cancel left it at.
     */
    private void showOptionsCountry() {

        // Show wheel view
        llWheelCountry.setVisibility(View.VISIBLE);
    }

    private void showOptionsLanguage() {

        // Show wheel view
        llWheelLanguage.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reasserts the footer tab on return, since another screen may have changed the shared
        // static.
        Footer_New.selectedResourceId = R.id.tabMore;
    }

    /**
     * Hides the keyboard if an EditText has focus, then closes the screen without saving anything.
     */
    public void Back(View v) {
        hideKeyboard(getCurrentFocus());
        this.finish();
    }

    /**
     * Uses the platform EMAIL_ADDRESS pattern, and matches() requires the whole string to fit it,
     * not just a part.
     */
    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * getCurrentFocus() may return null; instanceof is false for null, so the method does nothing
     * in that case.
     */
    private void hideKeyboard(View v) {

        if (v instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, focusing a field and showing a
     * toast; it returns true only when every check passes. The country and language checks are
     * reached only after the password rules pass.
     */
    private boolean checkData() {
        boolean valid = false;
        if (txtFirstname.getText().toString().trim().length() <= 0) {
            txtFirstname.setFocusableInTouchMode(true);
            txtFirstname.requestFocus();
            Toast.makeText(this, getString(R.string.first_name_error), Toast.LENGTH_LONG).show();
        } else if (txtLastname.getText().toString().trim().length() <= 0) {
            txtLastname.setFocusableInTouchMode(true);
            txtLastname.requestFocus();
            Toast.makeText(this, getString(R.string.last_name_error), Toast.LENGTH_LONG).show();
        } else if (txtEmail.getText().toString().trim().length() <= 0) {
            txtEmail.setFocusableInTouchMode(true);
            txtEmail.requestFocus();
            Toast.makeText(this, getString(R.string.email_error), Toast.LENGTH_LONG).show();
        } else if (txtEmail.getText().toString().trim().length() > 0 && (!isEmailValid(txtEmail.getText().toString().trim()))) {
            txtEmail.setFocusableInTouchMode(true);
            txtEmail.requestFocus();
            Toast.makeText(this, getString(R.string.email_validation_error), Toast.LENGTH_LONG).show();
        } else if (txtPasswordOld.getText().toString().trim().length() > 0 && (txtPasswordNew.getText().toString().trim().length() <= 0)) {
            txtPasswordOld.setFocusableInTouchMode(true);
            txtPasswordOld.requestFocus();
            Toast.makeText(this, getString(R.string.new_password_error), Toast.LENGTH_LONG).show();
        } else if (txtPasswordNew.getText().toString().trim().length() <= 0 && txtPasswordConfirm.getText().toString().trim().length() <= 0 || txtPasswordOld.getText().toString().trim().length() > 0) {
            if (txtPasswordNew.getText().toString().trim().length() > 0 && txtPasswordConfirm.getText().toString().trim().length() <= 0) {
                txtPasswordOld.setFocusableInTouchMode(true);
                txtPasswordOld.requestFocus();
                Toast.makeText(this, getString(R.string.confirm_password_error), Toast.LENGTH_LONG).show();
            } else if (!txtPasswordNew.getText().toString().equals(txtPasswordConfirm.getText().toString())) {
                txtPasswordOld.setFocusableInTouchMode(true);
                txtPasswordOld.requestFocus();
                Toast.makeText(this, getString(R.string.confirm_password_match_error), Toast.LENGTH_LONG).show();
            } else if (txtCountry.getText().toString().trim().length() <= 0) {
                txtCountry.setFocusableInTouchMode(true);
                txtCountry.requestFocus();
                Toast.makeText(this, getString(R.string.country_error), Toast.LENGTH_LONG).show();
            } else if (txtLanguage.getText().toString().trim().length() <= 0) {
                txtLanguage.setFocusableInTouchMode(true);
                txtLanguage.requestFocus();
                Toast.makeText(this, getString(R.string.language_error), Toast.LENGTH_LONG).show();
            } else {
                hideKeyboard(getCurrentFocus());
                valid = true;
            }
        } else {
            // Reached only when the old password is empty but new or confirm has text.
            txtPasswordOld.setFocusableInTouchMode(true);
            txtPasswordOld.requestFocus();
            Toast.makeText(this, getString(R.string.old_password_error), Toast.LENGTH_LONG).show();
        }

        return valid;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key finishes the screen, and the event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * p carries the parsed response from doInBackground to onPostExecute; onPreExecute gives it a
     * fresh instance, so p is not null after a run.
     */
    private class EditProfileTask extends AsyncTask<Void, Void, Void> {
        ParsedResponse p = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts, and dismissed in
            // onPostExecute.
            progressDialog.show();
            p = new ParsedResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from these checks or the calls below skips the rest of the try
                // block and goes to HandleException.
                checkNotNull(General.GCM_SENDER_ID, "SENDER_ID");
                GCMRegistrar.checkDevice(EditProfileActivity.this);
                GCMRegistrar.checkManifest(EditProfileActivity.this);

                // Reads the stored registration id; an empty value means none yet, so registration
                // is requested below.
                General.GCM_REGISTER_ID = GCMRegistrar.getRegistrationId(EditProfileActivity.this);

                Log.d("GCM_REGISTER_ID", General.GCM_REGISTER_ID);
                if (General.GCM_REGISTER_ID.equals("")) {
                    GCMRegistrar.register(EditProfileActivity.this, General.GCM_SENDER_ID);
                } else {
                    Log.d("GCM_REGISTER_ID", "Already registered");
                }


                // Polls once a second for a non-empty id. The loop reads only the static field, so
                // it ends early only if other code fills in General.GCM_REGISTER_ID. The counter
                // breaks out on its 61st pass, about 61 seconds after the loop starts.
                int counter = 0;
                while (General.GCM_REGISTER_ID == null || General.GCM_REGISTER_ID.equals("")) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    counter++;
                    if (counter > 60) {
                        // Request for GCM Register id to be failed
                        break;
                    }
                }

                // Still no id after waiting: the server is not called, and flagging p.error makes
                // onPostExecute show the generic error.
                if (General.GCM_REGISTER_ID.equals("")) {
                    p.error = true;
                    return null;
                }

                // Sends the user id from prefs (-1 when missing), the trimmed fields and the GCM
                // id; the old and new password strings are empty when no change was asked for.
                p = Soap.apiUserProfile(prefs.getInt(General.PREFS_id, -1),
                        txtEmail.getText().toString().trim(),
                        txtFirstname.getText().toString().trim(),
                        txtLastname.getText().toString().trim(),
                        txtPasswordOld.getText().toString().trim(),
                        txtPasswordNew.getText().toString().trim(),
                        txtCountry.getText().toString().trim(),
                        txtLanguage.getText().toString().trim(),
                        General.GCM_REGISTER_ID);

                // p.o holds the server's status code as an Integer; only 200 writes anything back
                // to the stored profile.
                if (!p.error && (Integer) p.o == 200) {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString(General.PREFS_email, txtEmail.getText().toString().trim());
                    e.putString(General.PREFS_firstName, txtFirstname.getText().toString().trim());
                    e.putString(General.PREFS_lastName, txtLastname.getText().toString().trim());
                    e.putString(General.PREFS_Country, txtCountry.getText().toString().trim());
                    e.putString(General.PREFS_Language, txtLanguage.getText().toString().trim());
                    // Also sets the login flag to true along with the new profile values.
                    e.putBoolean(General.PREFS_login, true);
                    e.commit();

                    // The remembered credentials are updated only when the remember-password flag
                    // is already on, and that flag is written back as true.
                    appPrefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
                    if (appPrefs.getBoolean(General.PREFS_remember_password, false)) {
                        e = appPrefs.edit();
                        e.putString(General.PREFS_email, txtEmail.getText().toString().trim());
                        // An empty new password means the password was not changed
                        if (txtPasswordNew.getText().toString().trim().length() > 0) {
                            e.putString(General.PREFS_user_password, txtPasswordNew.getText().toString().trim());
                        }
                        e.putBoolean(General.PREFS_remember_password, true);
                        e.commit();
                    }

                }

            } catch (Exception e) {
                // Exceptions are not rethrown, so onPostExecute always runs and shows a dialog
                // based on whatever p holds.
                HandleException.catchException(e, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Maps the outcome to a dialog: 200 means success, 202 means a wrong old password, 203
            // means the email is taken; any other code or an error flag shows the generic error.
            if (p != null && !p.error) {
                if ((Integer) p.o == 200) {
                    // Not cancelable, so the only way out is OK, which also closes this screen.
                    new AlertDialog.Builder(EditProfileActivity.this)
                            .setCancelable(false)
                            .setMessage(getString(R.string.edit_profile_success))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    EditProfileActivity.this.finish();
                                }
                            }).show();
                } else if ((Integer) p.o == 202) {
                    new AlertDialog.Builder(EditProfileActivity.this)
                            .setMessage(getString(R.string.old_password_match_error))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // Moves focus to the old-password field so the user can retype it once the
                    // dialog is dismissed.
                    txtPasswordOld.setFocusableInTouchMode(true);
                    txtPasswordOld.requestFocus();
                } else if ((Integer) p.o == 203) {
                    new AlertDialog.Builder(EditProfileActivity.this)
                            .setMessage(getString(R.string.email_exist_error))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // Moves focus to the email field because the server reported that address as
                    // already in use.
                    txtEmail.setFocusableInTouchMode(true);
                    txtEmail.requestFocus();
                } else {
                    new AlertDialog.Builder(EditProfileActivity.this)
                            .setMessage(getString(R.string.edit_profile_error))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            } else {
                // Covers p.error, set either by the missing-registration-id path or by the SOAP
                // response.
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setMessage(getString(R.string.edit_profile_error))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }
}
