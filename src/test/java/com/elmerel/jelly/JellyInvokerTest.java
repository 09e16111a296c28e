package com.elmerel.jelly;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import junit.framework.TestCase;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tests for JellyInvoker, run on the scripts beside this class.
 */
public class JellyInvokerTest extends TestCase {

    public JellyInvokerTest(String testName) {
        super(testName);
    }

    //
    // tests
    //

    /**
     * Variables set by the script land in the given context; a null context is allowed.
     */
    public void testProcessScriptIntoContext() throws Exception {
        JellyContext context = new JellyContext();
        _invoker.processScript(url("set.jelly"), context);
        assertEquals("42", context.getVariable("answer"));
        // A null context must run without throwing.
        _invoker.processScript(url("set.jelly"), null);
    }

    /**
     * The script's markup reaches an XMLOutput, and a ContentHandler as SAX events.
     */
    public void testProcessScriptIntoOutputAndHandler() throws Exception {
        assertEquals(GREETING, run("markup.jelly", new JellyContext(), false));
        assertEquals(GREETING, run("markup.jelly", new JellyContext(), true));
    }

    /**
     * A script is compiled once per URL and then taken from the cache.
     */
    public void testScriptIsCached() throws Exception {
        // assertSame checks identity, so two equal but separate compiled scripts would fail.
        assertSame(_invoker.getScriptForURL(url("set.jelly")),
                   _invoker.getScriptForURL(url("set.jelly")));
    }

    /**
     * Tags without a prefix run as core tags only under the default namespace.
     */
    public void testDefaultNamespace() throws Exception {
        JellyContext context = new JellyContext();
        _invoker.processScript(url("noprefix.jelly"), context);
        // Without a default namespace the unprefixed tags are plain markup, so nothing is set.
        assertNull(context.getVariable("answer"));

        // A fresh invoker, because _invoker has already cached this script compiled without the
        // default namespace.
        JellyInvoker invoker = new JellyInvoker();
        invoker.setDefaultNamespaceURI("jelly:core");
        invoker.processScript(url("noprefix.jelly"), context);
        assertEquals("42", context.getVariable("answer"));
    }

    /**
     * The script's folder is set on the context, and a relative include finds
     * the script beside the one that runs.
     */
    public void testIncludeBesideScript() throws Exception {
        JellyContext context = new JellyContext();
        assertEquals(GREETING, run("include.jelly", context, false));
        // Resolving "." against the script URL gives its folder.
        assertEquals(new URL(url("include.jelly"), "."), context.getCurrentURL());
    }

    /**
     * Parse errors and tag errors reach the caller, and so do unchecked
     * exceptions thrown while compiling or running a script.
     */
    public void testErrorsReachCaller() throws Exception {
        try {
            _invoker.processScript(url("broken.jelly"), null);
            fail("expected JellyException");
        } catch (JellyException e) {
            // expected
        }
        try {
            _invoker.processScript(url("fail.jelly"), null);
            fail("expected JellyTagException");
        } catch (JellyTagException e) {
            // expected
        }
        try {
            // new URL accepts this port, so the failure has to come from inside processScript.
            _invoker.processScript(new URL("http://localhost:99999/x.jelly"), null);
            fail("expected JellyException");
        } catch (JellyException e) {
            // expected: the port is out of range
        }
        try {
            // The handler throws an unchecked exception at the first prefix mapping, and the test
            // expects it wrapped as JellyTagException.
            _invoker.processScript(url("namespace.jelly"), new DefaultHandler() {
                public void startPrefixMapping(String prefix, String uri) {
                    throw new UnsupportedOperationException(prefix);
                }
            }, null);
            fail("expected JellyTagException");
        } catch (JellyTagException e) {
            // expected
        }
    }

    /**
     * A script is found beside a class, and a missing one is named in the error.
     */
    public void testGetClasspathURL() throws Exception {
        assertTrue(url("set.jelly").toExternalForm().endsWith("com/elmerel/jelly/set.jelly"));
        try {
            url("missing.jelly");
            fail("expected IOException");
        } catch (IOException e) {
            // The message must name both the script and the class it was looked up beside.
            assertTrue(e.getMessage().indexOf("missing.jelly") >= 0);
            assertTrue(e.getMessage().indexOf(getClass().getName()) >= 0);
        }
    }

    //
    // overrides
    //

    protected void setUp() throws Exception {
        _invoker = new JellyInvoker();
    }

    //
    // utility methods
    //

    private URL url(String script) throws IOException {
        return JellyInvoker.getClasspathURL(getClass(), script);
    }

    /** Run a script with name=World into an XMLOutput, or into it as a plain ContentHandler. */
    private String run(String script, JellyContext context, boolean asHandler) throws Exception {
        StringWriter writer = new StringWriter();
        XMLOutput output = XMLOutput.createXMLOutput(writer);
        context.setVariable("name", "World");
        if (asHandler) {
            // The cast selects the ContentHandler overload, so output arrives as SAX events.
            _invoker.processScript(url(script), (ContentHandler) output, context);
        } else {
            _invoker.processScript(url(script), output, context);
        }
        // Flush before reading the writer so no buffered markup is missed.
        output.flush();
        return writer.toString();
    }

    //
    // attributes
    //

    private static final String GREETING = "<greeting>Hello World</greeting>";

    private JellyInvoker _invoker;
}
