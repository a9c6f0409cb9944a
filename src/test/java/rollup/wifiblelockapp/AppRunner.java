/*
 * Runs each test class under Robolectric and, after every test, calls AppDriver's static endApp
 * before Robolectric's own teardown runs.
 */
package rollup.wifiblelockapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Robolectric's runner, ending each test's app as soon as the test is over (AppDriver.endApp). */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // AppDriver is loaded through the class loader of the bootstrapped test method, which
            // Robolectric runs in its own sandbox loader, so the statics reached are the ones the
            // test used.
            Method endApp = bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass(AppDriver.class.getName()).getDeclaredMethod("endApp");
            endApp.setAccessible(true);
            // A null receiver works only because endApp is static.
            endApp.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("the test's app did not end", e);
        } finally {
            // The finally block keeps Robolectric's teardown running even when ending the app
            // failed.
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
