/*
 * A borderless dialog for editing a custom name. newInstance puts the current name into the
 * fragment arguments, onCreate reads it back, and onCreateDialog fills the text field with it.
 * Tapping the OK label passes the field's text to the listener set through
 * setOnNameChangeListener. The dialog stays open unless it is dismissed elsewhere.
 */
package com.ixnotix.topbrewer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnotix.topbrewer.R;

public class CustomChangeNameDialogFragment extends DialogFragment {

    /**
     * Argument key; keeping the name in the arguments lets it survive the fragment being
     * recreated.
     */
    private static final String EXTRA_CUSTOM_NAME = "custom_name";

    /**
     * Held only in a field, not in the arguments, so a recreated fragment has no listener until it
     * is set again.
     */
    private OnNameChangeListener _listener;
    private String               _customName;

    public static CustomChangeNameDialogFragment newInstance(String customName) {
        CustomChangeNameDialogFragment frag = new CustomChangeNameDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CUSTOM_NAME, customName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _customName = getArguments().getString(EXTRA_CUSTOM_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogView = li.inflate(R.layout.dialog_name_change, null, false);
        final EditText editText = (EditText)dialogView.findViewById(R.id.etCustomName);

        // Asks for the soft keyboard whenever the field gains focus, so the user can type right
        // away.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        editText.setText(_customName);
        // Selects the whole name so that typing replaces it instead of appending to it.
        editText.setSelection(0, editText.length());

        TextView tbOk = (TextView)dialogView.findViewById(R.id.tbOk);

        tbOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (_listener != null) {
                    _listener.onNameChanged(editText.getText().toString());
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_no_border);
        AlertDialog alertDialog = builder.create();

        // Zero spacing lets the custom layout fill the dialog edge to edge.
        alertDialog.setView(dialogView, 0, 0, 0, 0);
        // Window features must be requested before the dialog is shown, so this happens here
        // rather than after show.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs once the dialog exists, replacing the window background so that only the layout's
        // own background shows around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnNameChangeListener(final OnNameChangeListener listener) {
        _listener = listener;
    }

}
