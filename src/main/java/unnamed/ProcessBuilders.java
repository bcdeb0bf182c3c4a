/*
 * Sets where a process builder sends its standard output and returns the same builder for
 * chaining.
 */
package unnamed;

public final class ProcessBuilders {
    public static ProcessBuilder redirectOutput(ProcessBuilder builder, ProcessBuilder.Redirect redirect) {
        return builder.redirectOutput(redirect);
    }
}
