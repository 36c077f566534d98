/*
 * Checks how ConfigFactory.generateDSName fills numbered placeholders in a path. A repeated index
 * gets the same generated text, a skipped index makes the result null, and braces around a
 * non-number are simply dropped.
 */
package com.bradetec.mx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigFactoryTest
{
    @Test
    public void generateDSNameReusesRepeatedPlaceholdersAndRefusesOutOfSequence()
    {
        String name = ConfigFactory.generateDSName("/beans/{0}/{1}-{0}");
        String[] parts = name.substring("/beans/".length()).split("/");
        String first = parts[0];
        // The second segment ends in "-" plus the first value, so cutting off first.length() + 1
        // characters leaves the text generated for {1}.
        String second = parts[1].substring(0, parts[1].length() - first.length() - 1);
        assertEquals("/beans/" + first + "/" + second + "-" + first, name);
        assertNotEquals(first, second);
        assertNull(ConfigFactory.generateDSName("/beans/{0}{2}"));
        assertEquals("/beans/name", ConfigFactory.generateDSName("/beans/{name}"));
    }
}
