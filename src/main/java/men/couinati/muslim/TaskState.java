package men.couinati.muslim;

// State of a playlist file or expander task
public enum TaskState {
    /**
     * The last three name the ways a task can end.
     */
    PENDING,
    RUNNING,
    DONE,
    ERROR,
    CANCELLED
}
