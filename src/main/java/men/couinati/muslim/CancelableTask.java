package men.couinati.muslim;

// A background task that can be cancelled
interface CancelableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
