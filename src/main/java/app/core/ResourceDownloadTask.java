/*
 * Downloads a zip archive from the first URL argument into app-private storage and unpacks it into
 * a folder named after the file. The first .gif entry found also gets a thumb.png, and the entry
 * named "data" is parsed as JSON and stored through RespapersDao. doInBackground runs download off
 * the UI thread, and onPostExecute passes the result to onDownloadFinished, which shows a toast on
 * "fail" and closes the activity. Progress text and the Retry button are changed only through
 * activity.runOnUiThread. A 20 second Timer shows Retry unless progress restarts it.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welverex.resapp.R;
import com.welverex.resapp.ResDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class ResourceDownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * A value of 1 makes the next download close outputStream and reset progress before starting.
     */
    public int state = 0;
    /**
     * The progress runnable reads this field when it runs, so it may show a newer percentage than
     * the one that triggered it.
     */
    public int lastPercent = 0;
    public long bytesRead = 0;
    private FileOutputStream outputStream;

    public Context context;
    ResDownloader activity;

    public ResourceDownloadTask(ResDownloader activity) {
        super();
        this.activity = activity;

        context = activity.getApplicationContext();
    }

    /**
     * Keeps the aspect ratio at 96 pixels high: a 200x100 image gives ratio 2.0 and a 192x96
     * thumbnail. The thumbnail is written as thumb.png beside the source and replaces any earlier
     * one. If the file can't be decoded, decodeFile returns null and the exception ends the
     * download as "fail".
     */
    private void createThumbnail(String path) throws IOException {
        final Bitmap image = BitmapFactory.decodeFile(path);
        float ratio = (float) image.getWidth() / image.getHeight();
        int thumbHeight = 96;

        Bitmap thumbnail = Bitmap.createScaledBitmap(image, (int) (ratio * thumbHeight), thumbHeight, false);

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, blob);
        byte[] pngBytes = blob.toByteArray();
        String thumbPath = path.substring(0, path.lastIndexOf('/') + 1) + "thumb.png";

        AppLog.info("DFT", "saving thumbnail to: " + thumbPath);

        FileOutputStream thumbStream = new FileOutputStream(thumbPath);
        thumbStream.write(pngBytes);
        thumbStream.close();
    }

    /**
     * Returns "" on success and "fail" on any exception. Each step, from connecting to the
     * database insert, must succeed for success.
     */
    protected String download(String... urls) {
        String inpUrl = urls[0];

        String result = "";

        if (state == 1) { // close any stream left open by a previous run and reset progress
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            lastPercent = 0;
            bytesRead = 0;
            state = 0;
        }
        long lastTimerTime = System.currentTimeMillis();

        // show the Retry button if the download stalls
        Timer retryTimer = new Timer();
        // Fires once after 20 seconds. It only shows the button; the transfer goes on.
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLog.warn("DFT", "executing timer, showing Retry button.");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.btnTryCancel).setVisibility(View.VISIBLE);
                    }
                });
            }

        }, 20000);

        String fileNameWOExt = "";
        AppLog.warn("DFT", "download called with url: " + inpUrl);
        try {
            String sFileName = "";

            URL url = new URL(inpUrl);
            URLConnection connection = url.openConnection();

            connection.connect();
            // getContentLength gives -1 when the length is unknown, which keeps percent at 0.
            long tsize = connection.getContentLength();
            // Rounds down to two decimals: 1,500,000 bytes gives 1.43.
            double sizeMb = Math.floor(tsize / 1024.0 / 1024.0 * 100) / 100.0;
            AppLog.info("DFT", "content length to be read is: " + tsize + ", or " + sizeMb + "MB, raw_len is: " + connection.getHeaderField("Content-length"));

            String cdString = connection.getHeaderField("Content-Disposition");
            AppLog.info("DFT", "content disposition is: " + cdString);

            // A file name is required to name both the saved archive and the unpack folder.
            if (cdString == null || cdString.indexOf("=") == -1) {
                AppLog.info("DFT", "file name was not returned or invalid header: " + cdString);
                throw new IOException("Cannot save StudyDoc.  Invalid or empty file name");
            }

            // Takes the text after the first '=': "attachment; filename=doc.zip" gives "doc.zip".
            // Anything after a second '=' is dropped, and quotes are kept.
            String[] cdarr = cdString.split("=");
            sFileName = cdarr[1];

            InputStream input = connection.getInputStream();

            AppLog.info("DFT", "saving file as: " + sFileName);
            // MODE_PRIVATE overwrites any existing file of that name in getFilesDir.
            outputStream = context.openFileOutput(sFileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[10240];
            int i;
            lastPercent = 0;
            bytesRead = 0;
            
            while ((i = input.read(buffer)) != -1) {
                long lastTime = lastTimerTime;

                bytesRead += i;
                outputStream.write(buffer, 0, i);
                // Integer percentage: 512,000 of 1,024,000 bytes gives 50.
                int percent = tsize > 0 ? (int) (bytesRead * 100 / tsize) : 0;

                // Posts to the UI only when the whole percentage changes, not once per 10 KB
                // buffer.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    //Send update to ui thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = activity.findViewById(R.id.txtProgress);
                            tv.setText(lastPercent + "% of " + sizeMb + " MB");
                        }
                    });

                    // On every third percent, if more than 3 seconds have passed since the last
                    // restart, the 20 second Retry timer is started over. lastTime is copied back
                    // to lastTimerTime at the end of the iteration, so the 3 seconds count from
                    // that restart.
                    if (percent % 3 == 0) {
                        long curTime = System.currentTimeMillis();
                        if (curTime - lastTime > 3000) {
                            retryTimer.cancel();
                            retryTimer = new Timer();
                            retryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    AppLog.warn("Timer", "executing timer, showing Retry button.");
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.findViewById(R.id.btnTryCancel).setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                            }, 20000);
                            lastTime = curTime;
                        }
                    }
                }
                lastTimerTime = lastTime;
            }
            AppLog.warn("DFT", "wrote file: " + sFileName + ", total data was: " + bytesRead);
            input.close();
            outputStream.close();
            retryTimer.cancel();

            // Drops the extension: "doc.zip" gives "doc". A name without a dot makes substring
            // throw, and the download ends as "fail".
            int pos = sFileName.lastIndexOf('.');
            fileNameWOExt = sFileName.substring(0, pos);

            AppLog.warn("DFT", "creating folder: " + fileNameWOExt);
            File folder = new File(context.getFilesDir() + "/" + fileNameWOExt);
            // The result is ignored, so an existing folder of the same name is reused.
            folder.mkdir();

            FileInputStream fst = new FileInputStream(context.getFilesDir() + "/" + sFileName);

            ZipInputStream zipStream = new ZipInputStream(fst);
            // The trailing separator makes the prefix check below reject entries that resolve
            // outside the folder, such as "../x". It also rejects sibling folders sharing the
            // prefix, such as "doc2".
            String targetDir = folder.getCanonicalPath() + File.separator;

            byte[] entryBuffer = new byte[1024];
            ZipEntry entry;

            String dataJson = "";
            boolean thumbnailMade = false;
            while ((entry = zipStream.getNextEntry()) != null) {
                AppLog.info("DFT", "Unzipping " + entry.getName());
                String entryName = entry.getName();

                String rname = context.getFilesDir() + "/" + fileNameWOExt + "/" + entryName;
                AppLog.info("DFT", "saving file: " + rname);

                if (!new File(rname).getCanonicalPath().startsWith(targetDir)) {
                    zipStream.close();
                    throw new IOException("Invalid entry name in StudyDoc archive: " + entryName);
                }

                // An entry in a subdirectory needs that directory to exist already; otherwise this
                // open throws and the whole download fails.
                FileOutputStream fout = new FileOutputStream(rname);
                // The data entry is written to disk and also buffered. It is decoded as UTF-8 only
                // after all its bytes are in, so multi-byte characters split across 64 byte reads
                // come out intact.
                if (entryName.equals("data")) {
                    byte[] dataBuffer = new byte[64];
                    ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
                    while ((i = zipStream.read(dataBuffer)) != -1) {
                        AppLog.info("DFT", "read bytes: " + new String(dataBuffer, 0, i));

                        dataBytes.write(dataBuffer, 0, i);
                        fout.write(dataBuffer, 0, i);
                    }
                    dataJson += dataBytes.toString("UTF-8");
                    fout.close();
                    zipStream.closeEntry();
                } else {
                    while ((i = zipStream.read(entryBuffer)) != -1) {
                        fout.write(entryBuffer, 0, i);
                    }
                    fout.close();
                    zipStream.closeEntry();
                    // only the first gif gets a thumbnail
                    if (!thumbnailMade) {
                        int flen = rname.length();
                        // Only a lowercase ".gif" suffix matches. rname always has at least four
                        // characters because it starts with the files directory path.
                        if (rname.substring(flen-4).equals(".gif")) {
                            createThumbnail(rname);
                            thumbnailMade = true;
                        }
                    }
                }
            }
            zipStream.close();
            AppLog.info("DFT", "Read data string: " + dataJson);

            // The archive is deleted only after a full extraction; on failure it stays in
            // getFilesDir.
            File fdel = new File(context.getFilesDir() + "/" + sFileName);
            fdel.delete();

            RespapersDao dao = new RespapersDao(context);
            dao.open();
            // If there is no data entry, dataJson stays empty, JSONObject throws and the result is
            // "fail".
            dao.insertWelverexFromJson(new JSONObject(dataJson));
            dao.close();
        } catch (Exception e) {
            String traces = "";
            StackTraceElement[] stt = e.getStackTrace();
            for(int l=0; l < stt.length; l++) {
                traces += stt[l].toString() + "\n";
            }

            AppLog.warn("DFT", "exception occurred: " + e.toString() + "\n" + traces);

            state = 0;
            if(retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
            result = "fail";
        } finally {
            // Cancelling here keeps a pending timer from showing Retry after the task has
            // finished.
            if(retryTimer != null) retryTimer.cancel();
        }

        return result;
    }

    /**
     * Runs on the UI thread and finishes the activity whether the download worked or not.
     */
    protected void onDownloadFinished(String s) {
        AppLog.info("DFT", "from onPostExecute in DFT: " + s  + "\n");
        if (s.equals("fail")) {
            Toast.makeText(context, "Download failed.", Toast.LENGTH_LONG).show();
        }
        activity.finish();
    }

    @Override

    protected String doInBackground(String[] url) {
        return download(url);
    }

    @Override
    protected void onPostExecute(String s) {
        onDownloadFinished(s);
    }
}
