/*
 * Attached to the name field of an AlertDialog. After each edit, afterTextChanged trims the text
 * to the byte limit fixed at construction, then sets the enabled state of the dialog's positive
 * button.
 */
package com.renreria.mate.settings.utils;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.smartpad.enums.DeviceType;

import org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;

/**
 * Keeps a new device name within what the smartpad stores (26 bytes of UTF-8, 23 on VIPER) and
 * enables the dialog's OK button only for a name that is not blank.
 */
public class SmartpadNameTextWatcher implements TextWatcher {

    private final AlertDialog alertDialog;
    private final EditText editText;
    private final int maxBytes;

    public SmartpadNameTextWatcher(DevicePreferences devicePreferences, AlertDialog alertDialog, EditText editText) {
        this.alertDialog = alertDialog;
        this.editText = editText;
        // The limit is read once, so it stays fixed for this watcher even if the stored device
        // type changes.
        this.maxBytes = devicePreferences.getDeviceType() == DeviceType.VIPER ? 23 : 26;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Removes the last char until the UTF-8 length fits. For example, 25 ASCII chars plus a
        // 2-byte char make 27 bytes against a limit of 26, so that last char is removed. Each
        // delete calls afterTextChanged again, and that call finds the text already short enough.
        while (s.toString().getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            s.delete(s.length() - 1, s.length());
        }
        // getButton returns null before the dialog is created or shown, so text set earlier skips
        // the button update.
        if (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!StringUtils.isBlank(s));
        }
    }
}
