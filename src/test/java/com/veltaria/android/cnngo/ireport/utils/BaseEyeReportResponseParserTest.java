/*
 * Feeds hand-written XML answers through the two upload answer parsers and checks what they
 * extract. Each test builds a parser over an in-memory stream from xml(), calls parse(), then
 * reads getResult(). The start parser gives six attribute values of story-token and upload-token.
 * The submit parser gives the story id, or, for a body that is not XML, false and a null id.
 */
package com.veltaria.android.cnngo.ireport.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltaria.android.cnngo.ireport.model.CnnIReportStartResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The answers of the upload start and finish calls, read by their parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseEyeReportResponseParserTest {

    /**
     * Wraps the text in a byte stream because the parsers take an InputStream.
     */
    private static InputStream xml(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

    @Test
    public void readsTheUploadStartTokens() throws Exception {
        CnnIReportStartResponseParser parser = new CnnIReportStartResponseParser(xml(
                "<?xml version=\"1.0\"?><upload><story-token name=\"tk\" name-field=\"tokenName\" value=\"v1\"/>"
                + "<upload-token id=\"77\" site=\"ir\" url=\"http://ireport.cnn.com/up\"/></upload>"));

        // getResult() is read only after parse(), which returns true here because the answer is
        // well-formed.
        assertTrue(parser.parse());
        CnnIReportStartResponse start = parser.getResult();
        assertEquals("tk", start.getStoryTokenName());
        assertEquals("tokenName", start.getStoryTokenNameField());
        assertEquals("v1", start.getStoryTokenValue());
        // Each getter returns the attribute text unchanged, so the id stays the string "77" and is
        // not turned into a number.
        assertEquals("77", start.getUploadTokenId());
        assertEquals("ir", start.getUploadTokenSite());
        assertEquals("http://ireport.cnn.com/up", start.getUploadTokenUrl());
    }

    @Test
    public void readsTheStoryIdOfTheFinishAnswerAndNoneFromAnError() throws Exception {
        CnnIReportSubmitResponseParser parser = new CnnIReportSubmitResponseParser(
                xml("<result><story id=\"4242\" claimNumber=\"C-1\"/></result>"));
        assertTrue(parser.parse());
        assertEquals("4242", parser.getResult().getStoryId());

        // An error page instead of XML leaves no story id, which the service reports as a failure.
        parser = new CnnIReportSubmitResponseParser(xml("<html><body>Server error"));
        // The body is cut off and is not XML, so parse() returns false. getResult() still gives an
        // object; only its story id is null.
        assertFalse(parser.parse());
        assertNull(parser.getResult().getStoryId());
    }
}
