package support;

/** Runs background work for the Cast precache manager, which only holds one so far. */
public class TaskRunner {
}
