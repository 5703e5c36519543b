/*
 * Abstract base whose subclasses implement run to perform a test.
 */
package test;

public abstract class TestCase {
    public abstract void run();
}
