/*
 * Contract for an object that supplies a Context, Handler and MenuItem, accepts posted Runnables,
 * exposes a pending task and can be dismissed.
 */
package live.chart.help;

import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;

public interface ChartHost {
	Context getContext();

	Handler getHandler();

	MenuItem getMenuItem();

	void post(Runnable task);

	Runnable getPendingTask();

	void dismiss();
}
