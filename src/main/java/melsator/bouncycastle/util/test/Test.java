package melsator.bouncycastle.util.test;

/**
 * Basic public interface for tests.
 */
public interface Test
{
    /**
     * Return the name of the algorithm this test is checking.
     *
     * @return the name of the algorithm.
     */
    String getName();

    /**
     * Performs the test.
     *
     * @return the result of the test.
     */
    TestResult perform();
}
