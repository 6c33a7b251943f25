package melsator.bouncycastle.util.test;

/**
 * Interface defining a result of a test
 */
public interface TestResult
{
    /**
     * Return true if the result of the test was a success.
     *
     * @return true is successful, false otherwise.
     */
    boolean isSuccessful();

    /**
     * Return any exception associated with the test.
     *
     * @return an exception or null.
     */
    Throwable getException();

    /**
     * Return a human readable version of the result.
     *
     * @return a human readable result.
     */
    String toString();
}
