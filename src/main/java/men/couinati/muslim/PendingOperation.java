package men.couinati.muslim;

// An operation the screen will run later
public interface PendingOperation extends Runnable {
}
