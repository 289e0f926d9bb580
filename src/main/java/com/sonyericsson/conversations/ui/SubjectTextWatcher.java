/*
 * Copies each edit of a subject field into the Composer. It also tells an optional listener when
 * the subject goes from empty to non-empty or back to empty. start and stop attach and detach the
 * watcher on the field.
 */
package com.sonyericsson.conversations.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

final class SubjectTextWatcher implements TextWatcher {

    private Composer mComposer;

    private TextView mSubjectInput;

    /**
     * Set directly by the owning code; while it is null, no transition is reported.
     */
    SubjectAddedOrDeletedListener mAddOrDeleteListener;

    public SubjectTextWatcher(Composer composer, TextView subjectInput) {
        mComposer = composer;
        mSubjectInput = subjectInput;
    }

    /**
     * Each start should be paired with stop, so the watcher is not left attached to the field or
     * registered twice.
     */
    public void start() {
        mSubjectInput.addTextChangedListener(this);
    }

    public void stop() {
        mSubjectInput.removeTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The old subject must be read before setSubject overwrites it, because the transition
        // test compares the two.
        final String oldSubject = mComposer.getSubject();

        mComposer.setSubject(s.toString());

        // Example: deleting the last character of "a" reports all deleted; typing into an empty
        // subject reports the first entry; edits that keep the subject non-empty report nothing.
        if (TextUtils.isEmpty(s)) {
            if (!TextUtils.isEmpty(oldSubject)) {
                if (mAddOrDeleteListener != null) {
                    mAddOrDeleteListener.onAllSubjectCharactersDeleted();
                }
            }
        } else {
            if (TextUtils.isEmpty(oldSubject)) {
                if (mAddOrDeleteListener != null) {
                    mAddOrDeleteListener.onFirstSubjectCharactersEntered();
                }
            }
        }
    }

    public interface SubjectAddedOrDeletedListener {
        void onAllSubjectCharactersDeleted();

        void onFirstSubjectCharactersEntered();
    }
}
