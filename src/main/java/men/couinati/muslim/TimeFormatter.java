package men.couinati.muslim;

// Formats a play time in milliseconds as m:ss, or h:mm:ss from an hour on
public final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Integer division truncates, and minutes are zero-padded only from an hour on: 3,599,999
        // ms gives "59:59" and 3,600,000 gives "1:00:00".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
