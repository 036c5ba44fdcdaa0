/*
 * Imports a flashcard package from a content URI given in the "data" extra and shows an animated
 * dots message while it works. ImportTask opens the URI, checks its first two bytes, decompresses
 * it with GZIP and reads it as UTF-8 text. It rejects text over 50 * 1024 * 1024 characters,
 * parses the rest as JSON and passes it to the deck's importFromJson. The result goes back to the
 * caller as RESULT_OK with either the product id or an error code, and the screen then finishes.
 * Stopping the screen cancels the task, which finishes the screen without setting a result.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.StreamUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class FCCap extends Activity
{
    private ImportTask importTask;
    private Timer timer;
    private TextView statusView;
    /**
     * Static, so the count carries over between screens. Starting at 4 gives 4 % 4 = 0, the blank
     * dots text, on the first tick.
     */
    private static final AtomicInteger dotCounter = new AtomicInteger(4);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cap);
        statusView = (TextView)findViewById(R.id.editText);
        statusView.setText(getString(R.string.flashcard_do_import, "   "));
        timer = new Timer();
        // Ticks every 500 ms, starting at once, on the timer's own thread.
        timer.schedule(new DotAnimationTask(), 0, 500);
        importTask = new ImportTask();

        if (getIntent().hasExtra("data")) {
            Intent result = (Intent) getIntent().getExtras().get("data");
            // Runs on the thread pool executor, so the import does not wait behind other
            // AsyncTasks on the default serial executor.
            importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
        else
        {
            // With no data extra, nothing is imported and the screen closes at once without
            // setting a result.
            finish();
        }
    }


    @Override
    protected void onStop() {
        // cancel(false) lets a running import go on, but AsyncTask then calls onCancelled instead
        // of onPostExecute, so no result is delivered.
        importTask.cancel(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The dots stop with the screen.
        timer.cancel();
        super.onDestroy();
    }
    private class DotAnimationTask extends TimerTask {
        @Override
        public void run() {
            // The TextView may only be changed on the UI thread, so the update is posted there.
            // Example: counts 5, 6 and 7 give one, two and three dots, and 8 is blank again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (dotCounter.get()%4)
                    {
                        case 0:
                            statusView.setText(getString(R.string.flashcard_do_import, "   "));
                            break;
                        case 1:
                            statusView.setText(getString(R.string.flashcard_do_import, ".  "));
                            break;
                        case 2:
                            statusView.setText(getString(R.string.flashcard_do_import, ".. "));
                            break;
                        case 3:
                            statusView.setText(getString(R.string.flashcard_do_import, "..."));
                            break;
                        default:break;
                    }
                    dotCounter.getAndIncrement();
                }
            });
        }
    }
    public class ImportTask
            extends AsyncTask <Intent, Void, Void>
    {
        Intent resultIntent;
        String productId;
        String errorCode;
        /**
         * failed, errorCode and productId are written in the background method and read afterwards
         * in onPostExecute.
         */
        boolean failed = false;


        {   productId = null;
        }

        /**
         * Reads 100 characters at a time and checks the total after each chunk, so the text can
         * pass the limit of 52,428,800 characters by at most 100 before the IOException is thrown.
         */
        private CharArrayWriter readLimited(BufferedReader in) throws IOException {
            final int bufferSize = 100;
            final int maxSizeInChars = 50 * 1024 * 1024;

            CharArrayWriter resultInCharsArray = new CharArrayWriter();
            char[] buffer = new char[bufferSize];
            int readCount;
            while ((readCount = in.read(buffer, 0, buffer.length)) > -1) {
                resultInCharsArray.write(buffer, 0, readCount);
                if (resultInCharsArray.size() > maxSizeInChars) {
                    throw (new IOException("File size is too big"));
                }
            }

            return resultInCharsArray;
        }

        private InputStream openZipStream(Uri uri, ContentResolver cr) throws IOException {
            // Opens the URI once only to compare its first two bytes with 31 and 139, then closes
            // it and opens the URI again, so the returned stream starts at its first byte. A
            // mismatch, including a stream that ends early, throws ZipException, an IOException
            // that maps to error_one.
            InputStream streamForCheck = openUriStream(cr, uri);


            if (31 != streamForCheck.read() || 139 != streamForCheck.read()) {
                streamForCheck.close();
                throw new ZipException("It is not a zip package");
            } else {
                streamForCheck.close();
                return openUriStream(cr, uri);
            }
        }

        protected Void importInBackground(Intent... args) {
            InputStream fileInputStream = null;
            BufferedReader in = null;
            GZIPInputStream gzipStream = null;
            try {
                // args[0] is the Intent taken from the "data" extra, and its data URI names the
                // file.
                fileInputStream = openZipStream(args[0].getData(),
                        LaunchApplication.getInstance().getApplicationContext().getContentResolver());
                gzipStream = new GZIPInputStream(fileInputStream);
                in = new BufferedReader(new InputStreamReader(gzipStream, "UTF-8"));

                CharArrayWriter chars = readLimited(in);
                final JSONObject jsonObj;

                jsonObj = new JSONObject(chars.toString());
                // importFromJson returns the product id that is sent back to the caller.
                productId = LaunchApplication.getInstance().getServices().getFlashCardDeck().importFromJson(jsonObj);
            }
            catch (UnsupportedEncodingException | UnsupportedOperationException e )
            {

                // Encoding and unsupported-operation failures map to error_two.
                failed = true;
                errorCode = "error_two";
                e.printStackTrace();
            }
            catch (IOException e ) {

                // Any other IOException maps to error_one, including a URI that cannot be opened,
                // a header mismatch or text over the limit.
                failed = true;
                errorCode = "error_one";
                e.printStackTrace();
            }  catch (final JSONException e) {
                Log.d("shdd", "e.getMessage(): " + e.getMessage());
                failed = true;
                // A JSONException whose message is exactly "another_container" keeps that string
                // as the error code; any other parse error maps to error_two.
                if(e.getMessage().equals("another_container")){
                    errorCode = "another_container";
                }else {
                    errorCode = "error_two";
                }
                e.printStackTrace();
            }finally {
                // Closing the reader also closes the gzip and file streams it wraps; the file
                // stream is closed on its own when no reader was made around it.
                StreamUtils.closeQuietly(in);
                StreamUtils.closeQuietly(fileInputStream);
            }

            return null;
        }

        /**
         * Both outcomes report RESULT_OK. The caller tells them apart by the exceptionWas and
         * error extras or by the productIdInFile extra.
         */
        protected void deliverResult(Void result) {
            if(failed) {
                resultIntent = new Intent().putExtra("exceptionWas", failed).putExtra("error", errorCode);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            else
            {
                resultIntent = new Intent().putExtra( "productIdInFile", productId);
                setResult(RESULT_OK, resultIntent);
                finish();
            }



            super.onPostExecute(result);

        }

        @Override
        protected void onCancelled() {
            // Reached after the cancel in onStop; the screen finishes without setting a result.
            finish();
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Intent... args) {
            return importInBackground(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }
    }

    private InputStream openUriStream(ContentResolver cr, Uri uri) throws FileNotFoundException {

        // Opens the descriptor in read-only mode.
        ParcelFileDescriptor descriptor = cr.openFileDescriptor(uri, "r");
        // Closing the stream closes the descriptor too.
        return new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
    }




}
