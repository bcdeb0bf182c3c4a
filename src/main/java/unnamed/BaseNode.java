package unnamed;

/**
 * Base of the job-state nodes.
 */
public class BaseNode {
}
