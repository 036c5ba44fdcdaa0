package com.torvibex.container.flashcard;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.torvibex.component.activation.ActivationClient;
import com.torvibex.component.activation.model.ActivationResult;
import com.torvibex.component.network.ErrorCode;
import com.torvibex.container.config.DeviceConfig;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.util.ResourceUtils;

/**
 * The export to the vocabulary trainer: signs the user in to his account with the credentials
 * stored at login (the code names no address for the cards themselves). Its result is null when
 * done, else the Exception that stopped it; onError tells the user either way.
 */
public class ExportTask extends AsyncTask<Void, Void, Object> {
    private final FragmentActivity activity;

    public ExportTask(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            ActivationResult result = new ActivationClient(new DeviceConfig(activity)).activateSaved();
            return result.getStatus() == ErrorCode.OK ? null : new Exception(String.valueOf(result.getStatus()));
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * @param e null when the export is done: the user may open the trainer then
     */
    protected void onError(Exception e) {
        if (isCancelled()) {
            return;
        }
        if (e == null) {
            ConfirmDialog.showConfirmation(activity, ResourceUtils.getStringByName("vokabeltrainer_export_done"),
                    DialogType.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_OPEN);
        } else {
            ConfirmDialog.showMessage(activity, ResourceUtils.getStringByName("vokabeltrainer_export_failed") + " (" + e.getMessage() + ")");
        }
    }

    public void cancel() {
        cancel(true);
    }
}
