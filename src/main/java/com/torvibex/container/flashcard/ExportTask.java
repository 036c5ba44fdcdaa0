/*
 * Turns the deck into a JSON string once, on the calling thread, when the task is built. In the
 * background it then sends that string as a POST through the network client, with the stored
 * credentials. doInBackground returns its outcome instead of throwing, and turns a server error
 * into an Exception whose message is the error code. onError then shows either a Yes/No dialog
 * typed for opening the trainer or a failure message with that code.
 */
package com.torvibex.container.flashcard;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.network.ApiClient;
import com.torvibex.component.network.ApiException;
import com.torvibex.component.network.ApiRequest;
import com.torvibex.component.network.HttpMethod;
import com.torvibex.container.config.DeviceConfig;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The export to the vocabulary trainer: sends the deck's cards (the JSON of the file export) with
 * the account stored at login to the account server, as the activation client sends its requests:
 * the account's parameters and the cards as headers. Its result is null when the server took them,
 * else the Exception that stopped it; onError tells the user either way.
 */
public class ExportTask extends AsyncTask<Void, Void, Object> {
    private final FragmentActivity activity;
    private final String cards;

    public ExportTask(FragmentActivity activity) {
        this.activity = activity;
        // Read in the constructor, so the cards sent are those the deck held when the task was
        // made, not when it runs.
        cards = LaunchApplication.getInstance().getServices().getFlashCardDeck().toJson().toString();
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            DeviceConfig config = new DeviceConfig(activity);
            // FCMainFragment.promptExport asks for a login first when no account is stored
            ApiRequest request = ApiRequest.createGetRequest(config, Credentials.load(config));
            request.setMethod(HttpMethod.POST);
            // a header takes ASCII only: other characters go as JSON escapes
            StringBuilder ascii = new StringBuilder();
            for (char c : cards.toCharArray()) {
                ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            request.getParams().put("flashcards", ascii.toString());
            new ApiClient(config).setSocketFactory(config.getSslSocketFactory()).execute(request);
            return null;
        } catch (ApiException e) {
            // Only the code is kept, so the failure message ends with the code in parentheses.
            return new Exception(String.valueOf(e.getErrorCode()));
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * @param e null when the export is done: the user may open the trainer then
     */
    protected void onError(Exception e) {
        // A cancelled task shows no dialog.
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
        // true also interrupts the background thread if it is already running.
        cancel(true);
    }
}
