/*
 * Sets the core set tag's var and value through the base tag test, invokes it, and checks that
 * answer holds "42" in the context.
 */
package com.elmerel.jelly;

import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.expression.ConstantExpression;
import org.apache.commons.jelly.tags.core.SetTag;

/**
 * A BaseJellyTagTest subclass over the core set tag.
 */
public class SetTagTest extends BaseJellyTagTest {

    public SetTagTest(String testName) {
        super(testName);
    }

    protected TagSupport createTag() {
        return new SetTag();
    }

    public void testInvokeTag() throws Exception {
        setTagAttribute("var", "answer");
        // The value attribute takes an expression, so the string is wrapped as a constant one.
        setTagAttribute("value", new ConstantExpression("42"));
        invokeTag();
        assertEquals("42", getContext().getVariable("answer"));
    }
}
