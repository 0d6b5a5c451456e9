package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the soft keyboard's answer to a hide request.
 */
public class ResultCallback extends ResultReceiver {
	public int result;

	public ResultCallback(Handler handler, int result) {
		super(handler);
		this.result = result;
	}

	protected void onReceiveResult(int resultCode, Bundle data) {
		result = resultCode;
	}
}
