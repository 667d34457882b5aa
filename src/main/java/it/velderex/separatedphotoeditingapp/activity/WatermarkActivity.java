/*
 * Lets the user choose between the default watermark and custom text, and returns that choice to
 * the caller. Initial state comes from the PictureEditorFragment preferences: the switch takes
 * velderex_watermark (default true), and the field shows custom_watermark only when the switch is
 * off. The switch and text field are coupled both ways: switching on stashes and clears the text
 * and disables the field, and switching off restores it. Typing non-blank text turns the switch
 * off.
 */
package it.velderex.separatedphotoeditingapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import it.velderex.separatedphotoeditingapp.R;

public class WatermarkActivity extends DefaultActivity implements View.OnClickListener {
    private EditText customText;
    private SwitchCompat btnSwitch;
    private Button btnOk, btnCancel;
    /**
     * Text stashed while the switch is on; empty means there is nothing to restore.
     */
    private String tmpText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        btnSwitch = (SwitchCompat)findViewById(R.id.button_switch);
        customText = (EditText)findViewById(R.id.text);
        btnOk = (Button)findViewById(R.id.btnDone);
        btnCancel = (Button)findViewById(R.id.btnCancel);

        SharedPreferences prefs =
                getSharedPreferences("PictureEditorFragment", MODE_PRIVATE);
        boolean watermarkVelderex = prefs.getBoolean("velderex_watermark", true);
        String customWatermark = prefs.getString("custom_watermark", "");

        btnSwitch.setChecked(watermarkVelderex);
        if(!watermarkVelderex) {
            customText.setText(customWatermark);
            customText.setSelection(customWatermark.length());
        }

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // keep the custom text aside while the default watermark is on, restore it when switched off
                if(isChecked) {
                    tmpText = customText.getText().toString();
                    // Clearing the text fires afterTextChanged with empty text, which leaves the
                    // switch as it is.
                    customText.setText("");
                } else {
                    if(!tmpText.equals("")) {
                        // Restoring fires afterTextChanged, which unchecks the switch again; it is
                        // already off, so nothing changes.
                        customText.setText(tmpText);
                        customText.setSelection(tmpText.length());
                    }
                }

                customText.setEnabled(!isChecked);
            }
        });

        customText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = customText.getText().toString().trim();
                // Trimmed so whitespace-only input does not turn the default watermark off.
                if(!text.equals("")) btnSwitch.setChecked(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view == btnOk) {
            Intent intent = new Intent();
            // Extras use the same names as the preference keys read in onCreate.
            intent.putExtra("custom_watermark", customText.getText().toString().trim());
            intent.putExtra("velderex_watermark", btnSwitch.isChecked());

            setResult(RESULT_OK, intent);

            finish();
        } else if(view == btnCancel) {
            // No result is set, so the caller receives RESULT_CANCELED.
            finish();
        }
    }
}
