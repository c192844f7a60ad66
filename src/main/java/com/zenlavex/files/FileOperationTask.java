package com.zenlavex.files;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * The work starts inside the constructor, so the listener is handed to it there. listener is read
 * when the background work begins and again in onPostExecute.
 */
public final class FileOperationTask {

    /**
     * The listener that will be informed by this task.
     */
    public FileOperationListener listener;
    /**
     * The context this task was created with.
     */
    private final Context context;

    /**
     * Default constructor that invokes the {@link DeleteTask} with the given parameters.
     *
     */
    public FileOperationTask(Context context, ArrayList<String> files, FileOperationListener listener) {
        this.context = context;
        this.listener = listener;
        Bundle bundle = new Bundle();
        // No "id" is put in the bundle, so getInt("id") returns 0 and that is the task's result.
        bundle.putStringArrayList("files", files);
        //Start the delete task.
        new DeleteTask().execute(new Bundle[]{bundle});
    }

    /**
     * totalCount receives the pre-scanned total file count. file is null and processFinished is
     * true only on the final call.
     */
    public interface FileOperationListener {
        void onFileDeleted(File file, int totalCount, int deletedCount,
                           boolean processFinished);
    }

    public final class DeleteTask extends AsyncTask<Bundle, Long, Integer> {
        private FileDeleter deleter;
        ArrayList<String> paths;

        @Override
        protected Integer doInBackground(Bundle... params) {
            return deleteFiles(params);
        }

        private Integer deleteFiles(Bundle... param) {

            int deletionId = param[0].getInt("id");
            paths = param[0].getStringArrayList("files");

            deleter = new FileDeleter(listener);
            final ArrayList<String> pathList = paths;

            try {
                deleter.scanning = true;
                // The counting runs before any deletion, so the totals are set before the first
                // progress report.
                Thread mThread = new Thread(new Runnable() {
                    public void run() {

                        int filecount = 0;
                        int foldercount = 0;

                        try {

                            for (int i = 0; i < pathList.size(); i++) {

                                File inputFile = new File(pathList.get(i));

                                int count[] = deleter.counter.countItems(pathList.get(i));
                                // Each element is read only if countItems returned one, so shorter
                                // arrays add nothing.
                                if(count.length>0){filecount+=count[0];}
                                if(count.length>1){foldercount+=count[1];}

                            }
                        } catch (Exception e) {

                        }
                        // An exception stops the counting, but the totals reached so far are still
                        // stored.
                        deleter.fileCount = filecount;
                        deleter.folderCount = foldercount;

                        deleter.scanning = false;
                    }
                });
                // Runs the count synchronously on the current thread.
                mThread.run();

                Log.d("Total files and Folders", "Folders :- " + deleter.folderCount + " Files :- " + deleter.fileCount);
            } catch (Exception e) {
            }

            // A path that throws is skipped and the remaining paths are still deleted. onPostExecute
            // then reports completion.
            for (int i = 0; i < pathList.size(); i++) {

                File inputFile = new File(pathList.get(i));

                try {

                    deleter.delete(inputFile);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Delete", "Got exception checkout :- " + e.getMessage());
                }

            }

            return deletionId;
        }

        @Override
        public void onPostExecute(Integer result) {
            // This final call has a null file, zero counts and processFinished set to true. It is
            // made without a null check on listener.
            listener.onFileDeleted(null, 0, 0, true);
        }
    }
}
