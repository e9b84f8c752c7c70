/*
 * Wakes one thread waiting on a GraphicsUtil monitor when fired.
 */
import java.util.TimerTask;

public final class NotifyTask extends TimerTask {
	private GraphicsUtil lock;
	
	public NotifyTask(GraphicsUtil lock) {
		this.lock = lock;
	}

	public final void run() {
		synchronized (lock) {
			lock.notify();
		}
	}
}
