package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushing sub-apps on the instance stack, popping them, and restoring a saved stack. */
@RunWith(RobolectricTestRunner.class)
public class AppStackManagerTest
{
    @Test
    public void pushPopAndRestoreInstances()
    {
        AppStackManager stack = new AppStackManager();
        ApplicationInstance root = stack.findOrCreateInstance("ROOT1");
        ApplicationInstance sub = stack.findOrCreateInstance("SUB1");
        stack.setCurrentInstance(sub);

        assertSame(sub, stack.getCurrentInstance());
        assertSame(root, stack.getBaseInstance());
        assertSame(root, stack.getPreviousInstance());
        // keys match without regard to case, and a known key adds no instance
        assertSame(sub, stack.findOrCreateInstance("sub1"));
        assertEquals(2, stack.getInstanceCount());

        stack.backupStack();
        assertSame(sub, stack.removeCurrentInstance());
        assertSame(root, stack.getCurrentInstance());
        assertFalse(stack.hasInstanceForKey("SUB1"));

        stack.restoreBackup();
        assertSame(sub, stack.getCurrentInstance());
        assertEquals(2, stack.getInstanceCount());

        // making an instance current drops every instance above it
        stack.findOrCreateInstance("SUB2");
        stack.setCurrentInstance(root);
        assertEquals(1, stack.getInstanceCount());
        assertSame(root, stack.getCurrentInstance());

        // popping to an instance that is not in the stack leaves the stack as it is
        stack.findOrCreateInstance("SUB3");
        stack.popToInstance(new AppStackManager().findOrCreateInstance("ELSEWHERE"));
        assertEquals(2, stack.getInstanceCount());
    }
}
