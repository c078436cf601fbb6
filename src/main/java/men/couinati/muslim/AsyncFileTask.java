package men.couinati.muslim;

import android.os.AsyncTask;

import java.io.File;

// Deletes files in the background, then reports to the callback
final class AsyncFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	AsyncFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override// AsyncTask
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) deleted &= new File(path).delete();
		return deleted;
	}

	@Override// AsyncTask
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
