package com.elmerel.jelly;

import junit.framework.TestCase;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.Tag;
import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.XMLOutput;

/**
 * Base test case for all custom tag tests.
 */
public abstract class BaseJellyTagTest extends TestCase {

    public BaseJellyTagTest(String testName) {
        super(testName);
    }

    //
    // abstracts
    //

    /**
     * Create a tag instance to be tested.
     */
    protected abstract TagSupport createTag();

    //
    // overrides
    //

    protected void setUp() throws Exception {        
        // Each test gets a fresh context and tag, so state never carries over from one test to the
        // next.
        _context = new JellyContext();
        _tag = createTag();
        // The tag must have its context before doTag is called.
        _tag.setContext(_context);
    }

    //
    // accessors
    //

    /**
     * Return the jelly context for the test.
     */
    protected JellyContext getContext() {
        return _context;
    }

    /**
     * Return the tag instance under test.
     */
    protected Tag getTag() {
        return _tag;
    }

    //
    // utility methods
    //

    /**
     * Set a tag attribute, specifying name and value.
     */
    protected void setTagAttribute(String name, Object value) throws Exception {
        // BeanUtils converts the value to the setter's type, so the name must match a bean
        // property of the tag.
        BeanUtils.setProperty(_tag, name, value);
    }

    /**
     * Invoke the test tag instance, storing results into the jelly context.
     */
    protected void invokeTag() throws Exception {
        // Any XML the tag writes is discarded, so results can only be seen through the context.
        _tag.doTag(XMLOutput.createDummyXMLOutput());
    }

    //
    // attributes
    //

    private JellyContext _context;
    private TagSupport _tag;
}
