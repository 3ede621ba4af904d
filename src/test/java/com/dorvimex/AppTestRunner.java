package com.dorvimex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;

/**
 * Robolectric runner that leaves org.apache.http to httpclient 4.5, so that android-all's few old
 * classes of that package don't shadow the library the app's DefaultHttpClient calls need. It also
 * makes the app's files folder, which the app's code uses by its absolute path and Android gives an
 * installed app.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        new File("/data/data/com.dorvimex/files/").mkdirs();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
