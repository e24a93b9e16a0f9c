package cn.com.norvezo;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One webapp for all the tests; ShutdownTest stops it, so it runs last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartupTest.class, PageTest.class, FrameworkTest.class, DataAccessTest.class, ShutdownTest.class })
public class AllTests {
}
