// Stand-in for Openium androkit's timing logger: records named splits and writes them, with the time since
// the previous one, to the log.
package fr.openium.androkit.debug;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TimingLogger {

    private final String tag;
    private final String label;
    private final boolean disabled;
    private final List<Long> splits = new ArrayList<>();
    private final List<String> splitLabels = new ArrayList<>();

    public TimingLogger(String tag, String label, boolean disabled) {
        this.tag = tag;
        this.label = label;
        this.disabled = disabled;
        addSplit(null);
    }

    public void addSplit(String splitLabel) {
        if (disabled) {
            return;
        }
        splits.add(SystemClock.elapsedRealtime());
        splitLabels.add(splitLabel);
    }

    public void dumpToLog() {
        if (disabled || splits.isEmpty()) {
            return;
        }
        Log.d(tag, label + ": begin");
        long first = splits.get(0);
        long previous = first;
        for (int i = 1; i < splits.size(); i++) {
            long now = splits.get(i);
            Log.d(tag, label + ":      " + (now - previous) + " ms, " + splitLabels.get(i));
            previous = now;
        }
        Log.d(tag, label + ": end, " + (previous - first) + " ms");
    }
}
