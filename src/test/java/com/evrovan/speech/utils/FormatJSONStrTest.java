package com.evrovan.speech.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatJSONStrTest {
    @Test
    public void indentsByNesting() {
        assertEquals("{\n\t\"a\":[\n\t\t1,\n\t\t2\n\t],\n\t\"b\":{\n\t\t\n\t}\n}",
                FormatJSONStr.format("{\"a\":[1,2],\"b\":{}}"));
    }
}
