package lunar;

import android.os.AsyncTask;

/**
 * CalendarEvents' tasks: executeOnExecutor hands its array to doInBackground as it is, so a task
 * may cast it back to EventData[] or Long[]; onPostExecute runs on the main thread whichever
 * thread started the task.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Void, Object> {
}
