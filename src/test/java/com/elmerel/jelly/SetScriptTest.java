/*
 * Runs set.jelly through the base test's invokeScript and checks that answer holds "42" in its
 * context, then checks that the base test's script-exists check fails with a message naming a
 * missing script.
 */
package com.elmerel.jelly;

import junit.framework.AssertionFailedError;

/**
 * A BaseJellyTest subclass over set.jelly, as other projects write them.
 */
public class SetScriptTest extends BaseJellyTest {

    public SetScriptTest(String testName) {
        super(testName);
    }

    protected String getJellyScript() {
        return "com/elmerel/jelly/set.jelly";
    }

    public void testInvokeScript() throws Exception {
        invokeScript();
        assertEquals("42", getContext().getVariable("answer"));
    }

    public void testMissingScript() {
        // This throwaway test only changes the script path. The message must match exactly, and
        // reaching fail means the check wrongly passed.
        BaseJellyTest test = new BaseJellyTest("testScriptExists") {
            protected String getJellyScript() {
                return "missing.jelly";
            }
        };
        try {
            test.testScriptExists();
        } catch (AssertionFailedError e) {
            assertEquals("no resource found for file: missing.jelly", e.getMessage());
            return;
        }
        fail("expected testScriptExists to fail");
    }
}
