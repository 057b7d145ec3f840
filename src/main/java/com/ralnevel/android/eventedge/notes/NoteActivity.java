/*
 * Lets the user edit one note, chosen by the feature and row ids in the launching intent, and
 * saves it back through NoteDAO. The text is loaded off the main thread, and a TextWatcher is
 * attached only after the loaded text is placed; the watcher sets textChanged. saveNote writes
 * only when that flag is set, then clears it and sends a local NOTE_UPDATED broadcast. Saves
 * happen on back, on share, and from a Timer that checks the flag every ten seconds until
 * onDestroy cancels it.
 */
package com.ralnevel.android.eventedge.notes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NoteActivity extends BaseActivity {
    public static final int REQ_NOTE = 567;
    private TextView txtTitle;
    private TextView textNoteAutoSaved;
    private LayoutInflater inflater;
    private View view;
    private EditText etNote;
    private int featureId;
    private int rowId;
    /**
     * Set on the first save that writes text and never cleared, so after one real edit every later
     * saveNote call broadcasts again, even when nothing new changed.
     */
    private boolean isAnythingChanged = false;
    private String noteTitle = "";
    /**
     * Dirty flag written by the watcher and read both on the UI thread and on the Timer's
     * background thread; saveNote is the only place that clears it.
     */
    private boolean textChanged;
    private Timer timer;
    public static final String BROADCAST_ACTION_CHANGED_IN_NOTE = "com.ralnevel.android.eventedge.NOTE_UPDATED";

    protected TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit, deletions included, marks the note dirty; the actual write is left to
            // saveNote.
            textChanged = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntentExtras();
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.note, getMiddleContent());
        setModuleNameByFeature(51);
        startFlipping();
        setLeftActionBtn1Resource(R.attr.back, false, true);
        if (CommonsDAO.isHasSharing(51)) {
            setRightActionBtn2Resource(R.attr.share, true, true);
        }

        txtTitle = ((TextView) view.findViewById(R.id.txt_title));
        etNote = ((EditText) view.findViewById(R.id.et_notes));

        // The hint depends on whether a row id was passed: 0 (no id or no extras) selects string
        // 1007, and any other id selects 1213.
        int notesStringCode = rowId == 0 ? 1007 : 1213;
        etNote.setHint(AppStringsDAO.getAppString(this, notesStringCode));

        textNoteAutoSaved = ((TextView) view.findViewById(R.id.textNoteAutoSaved));
        textNoteAutoSaved.setVisibility(View.INVISIBLE);
        textNoteAutoSaved.setText(AppStringsDAO.getAppString(this, 1445));

        txtTitle.setText(noteTitle);
        view.findViewById(R.id.viewShadow).setVisibility(View.VISIBLE);
        // setValues starts the async load; the watcher is added only when that load finishes.
        setValues();
        showKeyboard();

        // Auto-save changed text every 10 seconds and briefly show the "saved" label
        timer = new Timer();
        // The first tick runs 1000 ms after creation, then every TimeUnit.SECONDS.toMillis(10) =
        // 10000 ms, on the Timer's own thread, so the save and the UI work are handed to handler.
        timer.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          if (textChanged) {
                                              // saveNote runs on the main thread through handler
                                              // and clears textChanged, so the next tick skips
                                              // unless the user has typed again.
                                              handler.post(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      saveNote();
                                                  }
                                              });
                                              // Message 10 makes handleMessage show the auto-saved
                                              // label with a fade-in; 2000 ms later the delayed
                                              // runnable fades it out and hides it again.
                                              handler.sendEmptyMessage(10);
                                              handler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      textNoteAutoSaved.startAnimation(AnimationUtils.loadAnimation(NoteActivity.this, R.anim.fade_out));
                                                      textNoteAutoSaved.setVisibility(View.INVISIBLE);
                                                  }
                                              }, 2000);
                                          }

                                      }
                                  },
                1000, TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * Reads the feature id, row id and title that identify the note; with no extras at all, both
     * ids stay 0 and the title keeps its empty default.
     */
    private void handleIntentExtras() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        featureId = bundle.getInt("extra_feature_id", 0);
        rowId = bundle.getInt("extra_id", 0);
        noteTitle = bundle.getString("note_title");
    }

    private void setValues() {
        txtTitle.setVisibility(View.VISIBLE);
        new GetNote().execute(featureId, rowId);
    }

    private void showKeyboard() {
        // Asks for the soft keyboard only when some view already has focus and is attached to a
        // window.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etNote, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        try {
            // Cancelling stops further ticks, so no new auto-save is queued after the screen is
            // gone.
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNote.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY, null);
    }

    @Override
    public void onLeftActionButton1Click() {
        // Pending edits are persisted before closing so the list receives its broadcast.
        saveNote();
        finish();
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {
        saveNote();
        shareNote();
    }

    private void shareNote() {
        // The body is read back from storage, not from the EditText, which is why
        // onRightActionButton2Click calls saveNote first.
        String body = NoteDAO.getFormattedNote(this, featureId, rowId);
        final String subject = this.getString(R.string.application_name).toString() + " " + AppStringsDAO.getAppString(this, 1089);
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(sendIntent, AppStringsDAO.getAppString(this, 1390)));
    }

    private void saveNote() {
        if (textChanged) {
            isAnythingChanged = true;
            // Records an add event and writes the trimmed text, so a note of only whitespace is
            // saved as an empty string.
            NoteDAO.trackNoteAddedEvent(EventEdgeApplication.EVENT_ID, featureId, rowId);
            NoteDAO.saveNote(this, etNote.getText().toString().trim(), featureId, rowId);
        }

        if (isAnythingChanged) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_CHANGED_IN_NOTE));
        }
        textChanged = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveNote();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class GetNote extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... observations) {
            // observations[0] is featureId and observations[1] is rowId, in the order setValues
            // passes them.
            return NoteDAO.getNote(observations[0], observations[1]);
        }

        @Override
        protected void onPostExecute(String note) {
            super.onPostExecute(note);
            // Leaves the editor empty with its hint when the activity is closing or no note
            // exists; otherwise the cursor goes to the end of the loaded text.
            if (!NoteActivity.this.isFinishing() && note != null) {
                etNote.setText(note);
                etNote.setSelection(note.length());
            }
            // Attaching the watcher after setText keeps the loaded text from counting as an edit,
            // so merely opening a note does not trigger a save.
            etNote.addTextChangedListener(watcher);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 10, sent by the auto-save timer, is handled.
            if (msg.what == 10) {
                textNoteAutoSaved.setVisibility(View.VISIBLE);
                textNoteAutoSaved.startAnimation(AnimationUtils.loadAnimation(NoteActivity.this, R.anim.fade));
            }
        }
    };
}
