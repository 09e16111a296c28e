package com.elmerel.jelly;

import java.io.IOException;
import java.net.URL;

import junit.framework.TestCase;

import org.apache.commons.jelly.JellyContext;

/**
 * Base test case to support jelly scripts.
 */
public abstract class BaseJellyTest extends TestCase {

    public BaseJellyTest(String testName) {
        super(testName);
    }

    //
    // abstracts
    //

    /**
     * Must be implemented by derived class to return a jelly script
     * filename.
     */
    protected abstract String getJellyScript();

    //
    // accessors
    //

    /**
     * Return the jelly context for the test case.
     */
    protected JellyContext getContext() {
        return _context;
    }

    /**
     * Invoke the jelly script.  jelly scripts are invoked only explicitly.
     */
    protected void invokeScript() throws Exception {
        // The script runs in this test's context, so variables it sets can be checked through
        // getContext afterwards.
        _invoker.processScript(getURL(), _context);
    }

    //
    // overrides
    //

    protected void setUp() throws Exception {
        // A new invoker per test means compiled scripts are never cached across tests.
        _context = new JellyContext();
        _invoker = new JellyInvoker();
    }

    //
    // tests
    //

    /**
     * Test that the jelly file exists.
     */
    public void testScriptExists() {
        URL url = getURL();
        // A missing resource gives null here, not an exception.
        if (null == url) {
            fail("no resource found for file: " + getJellyScript());
        }
        try {
            url.openStream();
        } catch (IOException e) {
            fail("error opening script " + getJellyScript());
        }            
    }

    //
    // utility methods
    //

    /** Return the URL for the jelly script, resolved through this class's loader. */
    private URL getURL() {
        // The name is resolved through the class loader, so it is taken from the classpath root
        // rather than this package and should not start with a slash.
        return BaseJellyTest.class.getClassLoader().getResource(getJellyScript());
    }

    //
    // attributes
    //

    private JellyInvoker _invoker;
    private JellyContext _context;
}
