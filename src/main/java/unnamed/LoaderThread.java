/*
 * Thread whose run depends on kind. The URL constructor leaves kind 0 and loads that URL once the
 * engine is up; kind -1 makes a pending script call on owner, and kind 1 runs owner's task.
 */
package unnamed;

public final class LoaderThread extends Thread {
	private String url;

	public int kind;

	public BreamApp owner;

	public LoaderThread(String url) {
		this.url = url;
	}

	public LoaderThread(BreamApp app, int i) {
		kind = 1;
		owner = app;
	}

	public LoaderThread(BreamApp app) {
		kind = -1;
		owner = app;
	}

	private void load() {
		// Polls every 200 ms until the engine is both running and ready; interrupts are ignored.
		while (!BreamApp.running || !BreamApp.ready) {
			try {
				sleep(200);
			} catch (InterruptedException e) {
			}
		}
		BreamApp.events.wake();
		BreamApp.vm.apush(BreamApp.vm.wrap(url));
		BreamApp.events.post(0, 2);
	}

	public final void run() {
		if (kind != 1) {
			if (kind != -1) {
				load();
			} else {
				BreamApp.pendingTarget(owner).invokeScript(BreamApp.pendingFirst(owner),
						BreamApp.pendingSecond(owner), BreamApp.pendingThird(owner));
			}
		} else {
			BreamApp.runTask(owner);
		}
	}
}
